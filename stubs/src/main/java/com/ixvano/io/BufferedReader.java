/* Stand-in for the phone runtime: a line reader; readLine drops the terminator, null at the end. */
package com.ixvano.io;

import java.io.Reader;

public class BufferedReader extends java.io.BufferedReader {
    public BufferedReader(Reader in) {
        super(in);
    }
}
