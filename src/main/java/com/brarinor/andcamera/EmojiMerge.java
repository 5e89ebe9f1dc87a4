/*
 * Breaks the text into Unicode code points, then walks them left to right, emitting a
 * two-code-point unit whenever EmojiKbd.exist accepts the pair and a single code point otherwise,
 * and flags each unit as emoji or not. Matching is greedy, so for A B C with AB known, C is then
 * taken alone and never tried as BC.
 */
package com.brarinor.andcamera;

import java.util.ArrayList;

public class EmojiMerge {
	static EmojiMerge build(String text)
	{
		ArrayList<String> out=new ArrayList<>();
		ArrayList<Boolean> outemoji=new ArrayList<>();
		EmojiMerge em=new EmojiMerge(out,outemoji);
		String s;
		int l, pos, cc;
		l = text.length();

		// split the text into code points
		ArrayList<String> sa=new ArrayList<String>();
		for(pos=0;;)
		{
			if (pos >= l)
				break;
			cc = text.offsetByCodePoints(pos, 1);
			s=text.substring(pos,cc);
			pos=cc;
			sa.add(s);
		}

		// merge two adjacent code points when together they form a known emoji
		String pair,csn;
		boolean exist;
		for(int i=0;i<sa.size();)
		{
			csn=sa.get(i);
			if (i+1<sa.size()) {
				pair=new StringBuilder().append(csn).append(sa.get(i+1)).toString();
				exist=EmojiKbd.exist(pair);
				if (exist) {
					out.add(pair);
					outemoji.add(true);
					i+=2;
				} else {
					out.add(csn);
					outemoji.add(EmojiKbd.exist(csn));
					i++;
				}
				continue;
			} else {
				out.add(csn);
				outemoji.add(EmojiKbd.exist(csn));
			}
			i++;
		}
		return em;
	}

	ArrayList<String> out;
	/**
	 * Parallel to out: entry i tells whether unit i of out is a known emoji.
	 */
	ArrayList<Boolean> outemoji;
	EmojiMerge(ArrayList<String> s,ArrayList<Boolean> b)
	{
		out=s;
		outemoji=b;
	}
}
