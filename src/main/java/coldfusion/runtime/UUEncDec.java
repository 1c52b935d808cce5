/*
 * Converts bytes to and from uuencoded text, one line per 45 input bytes. Each line holds a
 * character giving its byte count, then four characters per 3-byte group, then a newline. encode
 * and decode walk the data line by line and hand each group to encodeBytes or decodeChars. Those
 * two move bits between three 8-bit bytes and four 6-bit values offset by the space character.
 */
package coldfusion.runtime;

public final class UUEncDec
{
    // routine that converts data to uuencode format
    static public String encode( byte [] inBuffer )
    {
        int inBufferLen    = inBuffer.length;
        // Estimated capacity: about 4 characters per 3 bytes, plus a length character and newline
        // per full line and a few spare slots. For example, 45 bytes give 45+15+1+2+2+4 = 69 slots
        // for a 62-character line.
        int lenToAllocate  = inBufferLen + ( inBufferLen / 3 ) + 1     // initial line length char
                + ( ( inBufferLen / 45 ) * 2 ) + 2  // line break every 45bytes
                + 4;                               // pad
        byte[] outBuffer = new byte[ lenToAllocate ];
        int ii             = 0;
        int outIndex       = 0;                 // output index
        boolean endOfData  = false;
        int bytesLeft      = inBufferLen;
        byte byteInGroup   = (byte)0;
        int bufferOffset   = 0;
        int byteCount      = 0;

        while (true) {

            bytesLeft = inBufferLen - byteCount;
            // A byte count that is an exact multiple of 45 ends here without a short final line,
            // and empty input yields an empty string.
            if (bytesLeft == 0) break;
            // set number of bytes in the line ( first byte in the outBuffer )
            if (bytesLeft <= 45) {
                byteInGroup = (byte) bytesLeft;
            } else {
                byteInGroup = (byte)45;
            }
            // Before adding 32 to byteInGroup just take the char it reperesents
            // so we can use it in future calculations.
            outBuffer[outIndex++] = (byte)((byteInGroup  & 0x3F) + ' ');


            for ( ii = 0; ii < byteInGroup; ii+=3 )
            {
                // With fewer than 3 bytes left, they are copied into a zeroed 3-byte buffer so the
                // last group reads zero padding instead of reading past the array end. For
                // example, 4 bytes give a length character, two groups (the second padded with two
                // zero bytes) and a newline: 10 characters.
                if (  inBufferLen - bufferOffset < 3  )
                {
                    byte tempBuf[] = new byte[3];
                    for ( int zz = 0; bufferOffset + zz < inBufferLen;  zz++ ) {
                        tempBuf[zz] = inBuffer[ bufferOffset + zz ];
                    }
                    encodeBytes( tempBuf, 0 , outBuffer, outIndex );
                } else
                    encodeBytes( inBuffer , bufferOffset , outBuffer, outIndex );

                outIndex+=4;
                bufferOffset+=3;
            }
            outBuffer[outIndex++]=10;
            byteCount +=byteInGroup;
            // A line shorter than 45 bytes can only be the last one.
            if ( byteInGroup < 45 )
                endOfData = true;

            if ( endOfData )
                break;
        }
        // new String uses the default charset, and only the first outIndex bytes are kept.
        return new String(outBuffer).substring(0,outIndex);
    }


    static public byte[] decode( String strVal )
    {

        // Each 4 characters decode to 3 bytes, so the text length bounds the decoded size.
        byte[]  tmpStrBuf  = new byte[strVal.length()];
        int     strBufIdx  = 0;
        int     outIndex   = 0;
        int     inIndex    = 0;
        byte    decodeLine = 0;
        boolean doneLoop   = false;

        byte strBuffer[] = strVal.getBytes();

        while ( !doneLoop )
        {
            if ( inIndex < strBuffer.length )
            {
                // Line length character minus space, kept to 6 bits, so a backtick gives 0. Counts
                // over 45 are rejected, and any count under 45 marks the last line.
                decodeLine = (byte)((byte)(strBuffer[inIndex] - ' ') & 63);
                inIndex++;

                if ( decodeLine > 45 )
                    throw new UUDecodeInvalidDataException();

                if ( decodeLine < 45  )
                    doneLoop = true;

                // strBufIdx counts real bytes while outIndex advances by whole groups, so padding
                // bytes from the last group are cut off when copying into retVal.
                strBufIdx+=decodeLine;

                while (decodeLine > 0)
                {
                    decodeChars( strBuffer, inIndex, tmpStrBuf, outIndex );
                    outIndex+=3;
                    inIndex+=4;  decodeLine-=3;
                }

                // Skips the line's newline character.
                inIndex+=1;
            }
            else {
                doneLoop = true;
            }
        }

        byte[] retVal = new byte[ strBufIdx ];
        System.arraycopy( tmpStrBuf, 0, retVal, 0, strBufIdx);

        return retVal;
    }

    /* ==================================================================================================== */
    /*                                                PRIVATE                                               */
    /* ==================================================================================================== */

    private static void encodeBytes( byte[] inBuffer, int containerIndex, byte[] outBuffer, int outIdx )
    {
        byte  n1, n2, n3;

        // Splits 24 bits into four 6-bit values: the top 6 bits of byte 1, its low 2 with byte 2's
        // top 4, byte 2's low 4 with byte 3's top 2, then byte 3's low 6. Each value is masked and
        // offset by the space character.
        n1 = (byte)(((inBuffer[containerIndex]) >>> 2)            );              //byte 1 of 3
        n2 = (byte)((((inBuffer[containerIndex]) << 4) & 0x30)    |               //byte 2 of 3
                (((inBuffer[containerIndex + 1]) >>> 4) & 0x0F) );
        n3 = (byte)((((inBuffer[containerIndex + 1]) << 2) & 0x3C)|               //byte 3 of 3
                (((inBuffer[containerIndex + 2]) >>> 6) & 0x03) );
        n1 = (byte)((n1) & 0x3F); n1 = (byte)(n1 + ' ');
        n2 = (byte)((n2) & 0x3F); n2 = (byte)(n2 + ' ');
        n3 = (byte)((n3) & 0x3F); n3 = (byte)(n3 + ' ');

        outBuffer[outIdx]   = n1;                   // write first byte of 3
        outBuffer[outIdx+1] = n2;                   // write second byte of 3
        outBuffer[outIdx+2] = n3;                   // write third byte of 3

        byte n4 = (byte)(((inBuffer[containerIndex + 2]) & 0x3F));              //byte 4 of 3
        n4 += ' ';
        outBuffer[outIdx+3] = n4;
    }

    private static void decodeChars( byte[] inBuffer, int containerIndex, byte[] outBuffer, int byteCounter )
    {
        byte  n1, n2, n3, n4;
        byte  ret1, ret2, ret3;

        n1 = inBuffer[containerIndex];
        n2 = inBuffer[containerIndex+1];
        n3 = inBuffer[containerIndex+2];
        n4 = inBuffer[containerIndex+3];

        // Reverses encodeBytes: each character minus space is masked to 6 bits, and the four 6-bit
        // values are reassembled into three bytes.
        ret1 = (byte)((((n1 - ' ' ) & 63) << 2) | ( ((n2 - ' ') & 63) >> 4 ) );
        ret2 = (byte)((((n2 - ' ' ) & 63) << 4) | ( ((n3 - ' ') & 63) >> 2 ) );
        ret3 = (byte)((((n3 - ' ' ) & 63) << 6) |  ((n4 - ' ') & 63) );

        outBuffer[byteCounter  ] = ret1;
        outBuffer[byteCounter+1] = ret2;
        outBuffer[byteCounter+2] = ret3;
    }

}
