/*
 * Decodes 4-bit ADPCM codes into samples one code at a time. The previous sample and a step-size
 * index are carried between calls in last and step_index. adpcm_decode and oki_decode share that
 * state and differ only in how they build the difference E, so one instance must be fed a single
 * stream in order. No reset is shown, so a new stream needs a new instance.
 */
package com.cynolia.wavplayer;

public class DialogicDecoder {

    // Decoder state
    private int last            = 0;
    private int step_index      = 0;
    private int[] step_size    =
        {16,  17,   19,   21,   23,   25,   28,   31,   34,   37,   41,   45,
         50,  55,   60,   66,   73,   80,   88,   97,   107,  118,  130,  143,
         157, 173,  190,  209,  230,  253,  279,  307,  337,  371,  408,  449,
         494, 544,  598,  658,  724,  796,  876,  963,  1060, 1166, 1282, 1411,
         1552};

    /**
     * Indexed by the whole code, so codes above 15 would run past its end; the sign bit does not
     * change the result, magnitudes 0 to 3 lower step_index by 1 and 4 to 7 raise it by 2 to 8.
     */
    private int step_table[] =
        {-1, -1, -1, -1, 2, 4, 6, 8,
         -1, -1, -1, -1, 2, 4, 6, 8};


    // Implementation of DIALOGIC ADPCM algorithm
    public int adpcm_decode(char code) {

        int E, samp, SS;

        SS = step_size[step_index];
        E = (SS / 8);

        // Octal masks: 01, 02 and 04 are magnitude bits and 010 (8) is the sign. Example at
        // step_index 0 (SS 16) with code 5: E = 2 + 4 + 16 = 22, then step_index rises by 4.
        if ((code & 01) > 0) E += (SS / 4);
        if ((code & 02) > 0) E += (SS / 2);
        if ((code & 04) > 0) E += SS;

        if ((code & 010) > 0) E = -E;
        samp = (last + E);

        if (samp >  2047) samp = 2047;
        if (samp < -2048) samp = -2048;

        last = samp;
        step_index += step_table[code];
        if (step_index <  0)  step_index =  0;
        if (step_index > 48)  step_index = 48;
        // Clamping to -2048..2047 and then multiplying by 16 keeps output in -32768..32752.
        return samp * 16;
    }


    // Implementation of OKI ADPCM algorithm
    public int oki_decode(char code) {

        int samp, SS, E;

        SS = step_size[step_index];
        // For code 5 at SS 16 this gives 16 * 11 / 8 = 22, matching adpcm_decode, but the rounding
        // can differ: at SS 19 this gives 26 where adpcm_decode gives 25.
        E = SS * (2 * (code & 07) + 1) / 8;

        if ((code & 010) > 0) E = -E;
        samp = (last + E);

        if (samp > 2047)  samp = 2047;
        if (samp < -2048) samp = -2048;

        last = samp;
        step_index += step_table[code];
        if (step_index <  0)  step_index =  0;
        if (step_index > 48)  step_index = 48;
        return samp * 16;
    }

}
