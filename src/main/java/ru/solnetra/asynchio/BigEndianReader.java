package ru.solnetra.asynchio;

// читает последовательность байт, как big-endian число в беззнаковом сочетании
public class BigEndianReader {

    // читает int из двух байт начиная с offset-го
	public static int readUint16(byte[] data, int offset) {
		return ((data[offset] & 0xff) << 8) + (data[offset + 1] & 0xff);
	}

}
