/*
 * Holds red, green and blue multipliers that default to 1. state writes them tab-separated, and
 * parse reads three tokens back.
 */
package com.brarinor.andcamera;

public class ColorAdj {
	static final String ID="color-adj";
	float r, g, b;
	public ColorAdj() {
		r=1;
		g=1;
		b=1;
	}
	String state() {
		return String.format("%f\t%f\t%f", r, g, b);
	}
	static ColorAdj parse(String[] tok, int i) {
		ColorAdj a=new ColorAdj();
		a.r=LoadState.tofloat(tok[i]);
		i++;
		a.g=LoadState.tofloat(tok[i]);
		i++;
		a.b=LoadState.tofloat(tok[i]);
		i++;
		// A negative red value rejects the whole entry.
		if(a.r<0)
			return null;
		return a;
	}
}
