/*
 * Declares an empty public final class with no fields or methods.
 */
package com.brarinor.andcamera;

public final /* synthetic */ class CollageActivity$$ExternalSyntheticStaticInterfaceCall0 {
}
