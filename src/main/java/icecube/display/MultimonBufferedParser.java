/*
 * Parses the numeric lines of a .moni file directly from a byte buffer, without building strings.
 * parseNextLine scans space-separated decimal numbers into the public fields time, rate,
 * temperature, pressure, voltage and current, counts them in nFound, and returns true at each
 * newline. When the file ends mid-line it saves the number in progress and returns false, so a
 * later call resumes there if more data has been appended. skipToTime jumps ahead a buffer at a
 * time using the time on each buffer's last line. refillBuffer keeps the previous buffer's last 50
 * bytes so backward line searches can reach across a refill.
 */
package icecube.display;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;

public class MultimonBufferedParser {
    /**
     * Count of values seen on the current line; it is reset only when a new line starts, so a
     * resumed call keeps counting.
     */
    public int nFound;
    public double time;
    public double rate;
    public double temperature;
    public double pressure;
    public double voltage;
    public double current;

    // Increase this to make our buffer bigger
    private static final int BUFSIZE = 10000;

    private File moniFile;
    private BufferedInputStream in;
    private byte buffer[] = new byte[BUFSIZE];
    private int nBuffer = 0;
    private int bufPosition = 0;
    /**
     * False while a line is only partly parsed; the saved fields then hold the number in progress
     * for the next call.
     */
    private boolean lineComplete = true;
    private boolean savedDigitsFound = false;
    private boolean savedDotFound = false;
    private boolean savedMinusFound = false;
    private int savedNAfterDecimal = 0;
    private double savedResult = 0.;

    public MultimonBufferedParser(File moniFile) throws IOException {
        this.moniFile = moniFile;
        in = new BufferedInputStream(new FileInputStream(moniFile));
    }

    /**
     * Throws NumberFormatException carrying the line text for a non-numeric byte, a second dot or
     * minus, a minus after digits or a dot, more than three decimals, or a lone minus or dot.
     */
    public boolean parseNextLine() throws NumberFormatException, IOException {
        int c = 0;
        boolean digitsFound = false;
        boolean dotFound = false;
        boolean minusFound = false;
        int nAfterDecimal = 0;
        int intResult = 0;
        boolean doubleForm = false;
        double result = 0.;

        // Local copies of the buffer state
        int localBufPosition = bufPosition;
        int localNBuffer = nBuffer;

        if (lineComplete) {
            // This is the start of a new line
            nFound = 0;
            lineComplete = false;
        }
        else {
            // Previous call ran out of buffer...start where we left off
            digitsFound = savedDigitsFound;
            dotFound = savedDotFound;
            minusFound = savedMinusFound;
            nAfterDecimal = savedNAfterDecimal;
            // A resumed number always continues in double form, because any integer accumulator
            // was copied into savedResult at end of file.
            doubleForm = true;
            result = savedResult;
        }

        while (true) { // digit scanning loop
            if (localBufPosition >= localNBuffer) {
                // Out of buffer: refill it
                bufPosition = localBufPosition;
                try { refillBuffer(); }
                catch (EOFException e) {
                    savedDigitsFound = digitsFound;
                    savedDotFound = dotFound;
                    savedMinusFound = minusFound;
                    savedNAfterDecimal = nAfterDecimal;
                    if (!doubleForm) result = intResult;
                    savedResult = result;
                    bufPosition = localBufPosition;
                    return false;
                }
                // After the refill, update local buffer position/count
                localBufPosition = bufPosition;
                localNBuffer = nBuffer;
            }

            // Bytes are signed, so any byte at or above 0x80 is negative and lands in the
            // invalid-character branch.
            c = buffer[localBufPosition++];
            if (c>='0' && c<='9') {
                digitsFound = true;
                // Decimal digits are added by place value, so "12.345" goes 12, 12.3, 12.34,
                // 12.345, and a fourth decimal digit throws.
                if (dotFound) {
                    nAfterDecimal++;
                    if (doubleForm) {
                        // assume no more than 3 digits after decimal point
                        if (nAfterDecimal == 1) result += .1*(c-'0');
                        else if (nAfterDecimal == 2) result += .01*(c-'0');
                        else if (nAfterDecimal == 3) result += .001*(c-'0');
                        else throw new NumberFormatException(lastLine(
							    localBufPosition));
                    }
                    else {
                        // Value was still an int: switch to double form
                        doubleForm = true;
                        if (nAfterDecimal == 1)
			    result = intResult + .1*(c-'0');
                        else if (nAfterDecimal == 2)
			    result = intResult + .01*(c-'0');
                        else if (nAfterDecimal == 3)
			    result = intResult + .001*(c-'0');
                        else throw new NumberFormatException(lastLine(
							    localBufPosition));
                    }
                }
                else {
                    // The int accumulator moves to double before it can overflow: from 214748363
                    // the next digit gives at most 2147483639, below Integer.MAX_VALUE of
                    // 2147483647, while 214748364 followed by 9 would pass it.
                    if (doubleForm) // integer part of double
                        result = 10.*result + (c-'0');
                    else if (intResult > 214748363) {
                        // use double representation to avoid overflow...
                        result = 10.*intResult + (c-'0');
                        doubleForm = true;
                    }
                    else intResult = 10*intResult + c-'0';
                }
            }
            else if (c == '.') {
                // permit only one '.'
                if (dotFound) throw new NumberFormatException(lastLine(
							    localBufPosition));
                else dotFound = true;
            }
            else if (c==' ' || c=='\n') {
                // Spaces before a number are skipped; a lone minus or dot followed by a separator
                // throws, and a newline with nothing pending just ends the line.
                if (!digitsFound) {
                    if (dotFound || minusFound)
                        throw new NumberFormatException(lastLine(
							    localBufPosition));
                    // else skip spaces until digits are found
                    if (c==' ') continue;
                }
                else {
                    if (!doubleForm) result = intResult;
                    if (minusFound) result = -result;
                    // Values past the sixth are counted but not stored; voltage is stored halved.
                    switch (nFound++) {
                        case 0:
                            time = result;
                            break;
                        case 1:
                            rate = result;
                            break;
                        case 2:
                            temperature = result;
                            break;
                        case 3:
                            pressure = result;
                            break;
                        case 4:
                            voltage = result/2.;
                            break;
                        case 5:
                            current = result;
                            break;
                    } // digit assignment switch
                    // Only a space clears the number; after a newline the next call starts from
                    // fresh locals anyway.
                    if (c == ' ') { // clear for next number
                        digitsFound = false;
                        dotFound = false;
                        minusFound = false;
                        nAfterDecimal = 0;
                        intResult = 0;
                        doubleForm = false;
                        result = 0.;
                    }
                } // we've got some digits waiting
                if (c == '\n') {
                    lineComplete = true;
                    bufPosition = localBufPosition;
                    return true;
                }
            }
            else if (c == '-') {
                // permit only one '-'...and not after digits or decimal point
                if (minusFound || digitsFound || dotFound)
                    throw new NumberFormatException(lastLine(
							    localBufPosition));
                minusFound = true;
            }
            else {
                // invalid character
                throw new NumberFormatException(lastLine(localBufPosition));
            }
        } // digit scanning loop
    }

    private void refillBuffer() throws IOException {
        // Unread bytes remain, so nothing is read.
        if (bufPosition < nBuffer) return;
        // Copy last 50 bytes in the buffer to the beginning
        int startCopy = nBuffer - 50;
        if (startCopy < 0) startCopy = 0;
        int nLast50 = nBuffer - startCopy;
        if (startCopy > 0)
	    System.arraycopy(buffer, startCopy, buffer, 0, nLast50);
        // Read into the remainder of the buffer
        int nRead = in.read(buffer, nLast50, BUFSIZE-nLast50);
        // At end of file only the retained tail stays and nothing is left unread, so a later call
        // tries to read again and can pick up appended data.
        if (nRead < 0) {
            // Keep only the copied bytes as the buffer contents
            nBuffer = nLast50;
            bufPosition = nLast50;
            throw new EOFException();
        }
        nBuffer = nLast50 + nRead;
        bufPosition = nLast50;
    }

    public void close() throws IOException { in.close(); }

    /**
     * Leaves bufPosition at the start of a line in the first buffer whose last line has a time at
     * or after t, so earlier lines in that buffer are still parsed afterwards; if no line
     * qualifies it stops at end of file.
     */
    public void skipToTime(double t) throws IOException {
	// Fill the buffer first if it isn't full
	if (nBuffer < BUFSIZE) {
	    try { refillBuffer(); }
	    catch (EOFException e) { }
	}
        while (true) { // buffer refill loop
            int localBufPosition = nBuffer;
            int c = 0;
            boolean foundOneSpaceOrEOL = false;
            boolean foundOneDigit = false;
            // First we find the beginning of the last line, stopping
            // only at a newline followed by a digit and a separator
            while (--localBufPosition >= 0) {
                c = buffer[localBufPosition];
		// Scanning backward, a newline counts as a line start only once a digit and a separator
		// have been seen after it; for data ending "...\n123.4 56\n" the final newline is passed
		// over and the search stops at the one before "123.4".
		if ((c == '\n') && foundOneSpaceOrEOL && foundOneDigit) break;

                if ((c == '\n') || (c == ' ')) foundOneSpaceOrEOL = true;
                if ((c>='0') && (c<='9')) foundOneDigit = true;
            }
            // Steps past the newline that was found; if none was found the index goes from -1 to
            // 0, the start of the buffer.
            localBufPosition++;
            // Now parse the time at the start of that line
            boolean digitsFound = false;
            boolean dotFound = false;
            int nAfterDecimal = 0;
            double result = 0.;
            while (true) {
                // If the data ends before any digit there is no time to compare, so the whole
                // buffer is treated as consumed.
                if (localBufPosition >= nBuffer) {
                    // End of the data: the time ends here, or there is none
                    if (digitsFound) break;
                    bufPosition = nBuffer;
                    return;
                }
                c = buffer[localBufPosition++];
                if (c>='0' && c<='9') {
                    digitsFound = true;
                    if (dotFound) {
                        nAfterDecimal++;
                        // assume no more than 3 digits after decimal point
                        if (nAfterDecimal == 1) result += .1*(c-'0');
                        else if (nAfterDecimal == 2) result += .01*(c-'0');
                        else if (nAfterDecimal == 3) result += .001*(c-'0');
                        else throw new NumberFormatException(lastLine(
							    localBufPosition));
                    }
                    else result = 10.*result + (c-'0');
                }
                else if (c == '.') {
                    if (dotFound) throw new NumberFormatException(lastLine(
							    localBufPosition));
                    else dotFound = true;
                }
                else if (c==' ' || c=='\n') {
                    if (digitsFound) break;
                    if (dotFound) throw new NumberFormatException(lastLine(
							    localBufPosition));
                    else if (c!=' ') {
                        // a newline before any digits is invalid
                        throw new NumberFormatException(lastLine(
			    localBufPosition));
                    }
                }
                else { // we are invalid character
                    throw new NumberFormatException(lastLine(localBufPosition));
                }
            }
            // We've found a line now check the time
            if (result >= t) {
                // Reset buffer position to start of this line
                localBufPosition = bufPosition;
                // bufPosition marks the first new byte of this buffer, 0 on the first fill and 50
                // after a later refill, so scanning back through the retained bytes finds the
                // start of the line that straddles the refill.
                while (--localBufPosition>=0 && buffer[localBufPosition]!='\n')
                    { /* intentionally empty */ }
                bufPosition = localBufPosition + 1;
                return;
            }
            // This buffer's last line is before t, so the buffer is marked consumed and the next
            // one loaded; at end of file refillBuffer has already left the position at the end of
            // the data.
            bufPosition = nBuffer;
            try { refillBuffer(); }
            catch (EOFException e) {
                // End of file: stop here
                return;
            }
        }
    }

    /**
     * Returns the text from just after the previous newline up to and including the byte before
     * position, which is the offending byte because callers pass the post-incremented index; bytes
     * are decoded with the platform default charset.
     */
    private String lastLine(int position) {
        int startPosition = position;
        while (--startPosition>=0 && buffer[startPosition]!='\n')
            { /* intentionally empty */ }
        return new String(buffer, startPosition+1, position-startPosition-1);
    }

    /**
     * Timing run whose arguments are the file, the number of passes and the skip time; each pass
     * reopens the file, skips to that time and prints every line with voltage doubled back, and
     * the total elapsed time goes to standard error.
     */
    public static void main(String args[]) throws Exception {
        long startTime = System.currentTimeMillis();
        File moniFile = new File(args[0]);
        int npasses = Integer.parseInt(args[1]);
        double skipTime = Double.parseDouble(args[2]);

        DecimalFormat f0 = new DecimalFormat("0");
        DecimalFormat f1 = new DecimalFormat("0.0");

        for (int i=0; i<npasses; i++) {
	    MultimonBufferedParser p = new MultimonBufferedParser(moniFile);
            p.skipToTime(skipTime);
            while (true) {
                p.parseNextLine();
                if (p.nFound >= 1)
                    System.out.print(f1.format(p.time));
                if (p.nFound >= 2)
                    System.out.print(" "+f0.format(p.rate));
                if (p.nFound >= 3)
                    System.out.print(" "+f1.format(p.temperature));
                if (p.nFound >= 4)
                    System.out.print(" "+f0.format(p.pressure));
                if (p.nFound >= 5)
                    System.out.print(" "+f0.format(2.*p.voltage));
                if (p.nFound >= 6)
                    System.out.print(" "+f0.format(p.current));
                if (p.nFound > 0)
                    System.out.print("\n");
                // A false return from parseNextLine leaves lineComplete false, which ends the
                // pass; any partial last line has already been printed.
                if (!p.lineComplete) break;
            }
            p.close();
        }
        double elapsedSeconds = (System.currentTimeMillis()-startTime)/1000.;
        System.err.println("Total elapsed time (sec) = "+elapsedSeconds);
    }
}
