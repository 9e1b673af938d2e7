/*
 * Stand-in for the com.deus.wim.wellalin library, which no registry serves: the options of
 * WellalinPRNDecoder.load. The callers set none; the defaults read a file as it stands.
 */
package com.deus.wim.wellalin;

public class WellalinPRNDecoderOptions {
}
