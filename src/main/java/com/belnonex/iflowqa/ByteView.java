package com.belnonex.iflowqa;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 *
 * This class will turn the stream of bytes that are passed from in to out, into ascii,
 * and convert any non-Ascii text into something readable.  Ascii is ascii is converted directly,
 * but the following characters and characters below 32 and above 127 are NOT converted 
 *
 *					tabs(?) (\t)
 *					newlines(?) (\n)
 *					CR's(?)  (\r) 
 *					Any character below decimal 32
 *                  Any character above decimal 127
 * some examples are:
 *
 *					tab(?) displays a ? and then on the final report will be (\t)
 *					character 130 displays a ? and then on the final report will be (130)
 *					'?'(?) displays a ? and then on the final report will be (?)
 *					any standard character x displays as x with no additional output in final report
 */

class ByteView {

	
	public static void convertStream(InputStream in, OutputStream out) throws Exception {
		int lineLength = 0;
		StringBuffer postLine = new StringBuffer();
		// Only byteBuffer[0] is used, because the stream is read one byte at a time.
		byte[] byteBuffer = new byte[10];
		byte[] question = new byte[10];
		// Only the first byte is written. It is the '?' placeholder.
		question[0] = 63;//set the first element in the buffer to a ?
		int readAmt = 0;
		for(;;) {
			readAmt = in.read(byteBuffer,0,1);  //read one byte.  the real important thing for any stream is to check what was read...
			
			// Any result other than one byte ends the conversion, including -1 at end of stream.
			// The last line is padded with spaces to column 40 before its notes. Example: 12 bytes
			// leave 28 spaces.
			if (readAmt != 1) {

				//reset the buffer so we can just print out any necessary space characters it needs
				byteBuffer[0] = 32;
				while(lineLength++ < 40) out.write(byteBuffer,0,1);
				
				writeSafe(out,"    ");
				writeSafe(out,postLine.toString());
				out.write('\n');

				//We just hit the end of the stream, so the pending notes for the last line were written out.

				return; // end of convertStream, we're done!
			}			
			
			// lineLength counts the bytes on the current line. The 41st byte first flushes the
			// notes for the previous 40 and then starts a new line, counted as 1.
			if (++lineLength > 40) { //We have forty characters worth of output on this line so make a new line
				writeSafe(out,"    ");
				writeSafe(out,postLine.toString());
				out.write('\n');
				postLine.setLength(0); //Reset the length
				lineLength = 1;
			}
			
			// Bytes are signed, so 128 to 255 arrive as -128 to -1 and take the ch < 32 branch.
			// 127 passes through unchanged.
			int ch = byteBuffer[0];
			if (ch < 32 || ch > 127 || ch == 63) { //ch == 63 on the same line because if the original string was a 63
				//Checking to see that the original char WAS a 63, otherwise we write a 63 and keep on moving.
				//otherwise we just write it and move on.
				
				out.write(question,0,1);
				switch (ch) {
					case '\n' : postLine.append("(\\n)"); break;
					case '\r' : postLine.append("(\\r)"); break;
					case '\t' : postLine.append("(\\t)"); break;
					case '?'  : postLine.append("(?)");   break;
					default   : postLine.append("(");
								// Example: the byte read as -126 is reported as (130).
								if (ch < 0) ch = ch + 256; //we want a positive int
								postLine.append(Integer.toString(ch));
								postLine.append(")");// \n newlines, \t tab, or \r return, \f formfeed is not handled yet
					            break;
	    		}
			}
			else {
				//Was a normal character so it was left alone
				//now write it and we're done.
				out.write(byteBuffer,0,1);
			}
		}
	}		
	
	
	/*
	 *  We want to write out a pure byte buffer of ascii characters only, this function 
	 *  handles these things
	 */
	static public void writeSafe(OutputStream out, String text) throws Exception {
		
		int last = text.length();
		
		for(int i = 0; i < last; i++) {
			int ch = text.charAt(i);
			// Each char is written as a single byte, so anything above 127 is refused instead of
			// being cut down.
			if (ch > 127) throw new Exception ("writeStringWithoutConversion can only take strings without upper ascii in them!");	
			out.write(ch);
		}
	}
	
	
	
	
	static public void main(String[] args) {
		try {
			System.out.print("Starting\n");
			// Exactly one argument, the file to dump, is accepted.
			if (args.length != 1) { 
				System.out.print("Pass the name of a test file to ByteView, That file will be read\n");
				System.out.print("and displayed to standard out.  Every non-ASCII character will be \n");
				System.out.print("replaced by a question mark, and then after the line, the numeric value\n");
				System.out.print("for each replaced character will be displayed.  If the original character\n");
				System.out.print("really was a question mark, then a (?) will be displayed.\n");
				return;
			}
			String fileToRead = args[0];
			
			File inFile = new File(fileToRead);
			FileInputStream fis = new FileInputStream(inFile);
			try {
				convertStream(fis,System.out);
			} finally {
				fis.close();
			}
		}
		catch(Exception e) {
			System.out.print("Error OCCURRED: "+e.toString());
		}
	}
		
}
