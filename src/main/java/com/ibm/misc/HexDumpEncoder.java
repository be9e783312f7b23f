package com.ibm.misc;

/**
 * Formats bytes as a hex dump: an offset, sixteen bytes in hex and their
 * printable characters on each line.
 */
public class HexDumpEncoder
{
	public String encodeBuffer(byte[] buffer)
	{
		StringBuilder out = new StringBuilder();
		// Sixteen bytes a line after a hex offset; an empty buffer gives an empty string.
		for (int line = 0; line < buffer.length; line += 16)
		{
			out.append(String.format("%04x: ", line));
			StringBuilder text = new StringBuilder();
			for (int i = line; i < line + 16; i++)
			{
				if (i < buffer.length)
				{
					// Masking keeps bytes 0x80 to 0xFF positive, so they print as two digits.
					int b = buffer[i] & 0xFF;
					out.append(String.format("%02X ", b));
					text.append(b >= 0x20 && b < 0x7F ? (char) b : '.');
				}
				else
				{
					// A short last line is padded so its text column lines up; 20 bytes leave 12
					// blanks on the second line.
					out.append("   ");
				}
			}
			out.append(' ').append(text).append(System.lineSeparator());
		}
		return out.toString();
	}
}
