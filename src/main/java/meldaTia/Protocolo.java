/*
 * Builds, sends and checks command frames for a serial-style device over a pair of streams, and
 * decodes the data in the device's replies. Each frame is a start byte, a command code, a
 * data-type byte, a length byte, that many data bytes and two CRC bytes. sendAndWaitAck writes a
 * frame, gathers reply bytes into the shared buffer and uses findMsg to set lastBegin and lastEnd
 * around one received frame. The getters and lerHash read their results from the buffer at those
 * bounds. So they must run right after a successful send, before another call resets the buffer.
 */
package meldaTia;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public class Protocolo {

	/**
	 * Command codes carried in a frame's second byte; isCmd accepts 0 to 4 and SERIAL.
	 */
	public static final byte NOP   = 0;
	public static final byte VERSAO   = 1;
	public static final byte LE_HASH  = 2;
	public static final byte SEMENTE  = 3;
	public static final byte TIME	= 4;
	public static final byte SERIAL	= (byte) 0x87;

	/* --------------- RESPOSTA A COMANDOS --------------- */
	public static final byte CMD = (byte) 0xA2;
	public static final byte RSP = (byte) 0xA3;
	public static final byte CMD_HIM = (byte) 0xA4;
	public static final byte ERRO = (byte) 0xA5;
	public static final byte RSP_HIM = (byte) 0xA6;

	/**
	 * Error codes the device puts in the data of an ERRO frame; sendAndWaitAck copies the code
	 * into lastError.
	 */
	public static final byte ERRO_QUADRO	 = 0x01;
	public static final byte ERRO_CRC 		 = 0x02;
	public static final byte ERRO_ATRASO  	 = 0x03;
	public static final byte ERRO_COMPRIMENTO = 0x04;
	public static final byte ERRO_COMANDO     = 0x05;
	public static final byte ERRO_VALOR       = 0x06;
	public static final byte ERRO_OCUPADO     = 0x07;
	/* --------------- fim RESPOSTA A COMANDOS --------------- */

	// TipoDado
	public final static byte HEX = 0x00;
	/**
	 * Values for a frame's third byte, which chooses how convertData reads the data: HEX as
	 * big-endian binary, BCD as packed decimal digits.
	 */
	public final static byte BCD = 0x01;

	/**
	 * Milliseconds sendAndWaitAck waits after each send for a frame before it sends again.
	 */
	private static final int TIMEOUT = 5000;
	public static final int REQUEST_INTERVAL = 500;

	/**
	 * Number of sends sendAndWaitAck makes before it gives up; a value of 0 or less returns false
	 * before any byte is written.
	 */
	public int connection_tries = 5;
	OutputStream saida;
	InputStream entrada;
	/**
	 * sendAndWaitAck keeps retrying only while this still equals the number it was given.
	 */
	protected int readThreadNumber = -1;
	/**
	 * Reply bytes accumulate here from index 0; bufferSize counts the bytes in use.
	 */
	public byte[] buffer = new byte[1024];
	public int bufferSize = 0;
	/**
	 * lastBegin is the index of the found frame's start byte, and lastEnd is the index just past
	 * its last CRC byte; lastEnd is -1 when no frame is found.
	 */
	public int lastEnd = -1;
	public int lastBegin = 0;
	byte lastError = 0;
	LogListenner log;

	public byte getLastError() {
		return lastError;
	}



	/**
	 * No I/O happens until a send; the log receives a hex dump of every frame sent and every chunk
	 * received.
	 */
	public Protocolo(InputStream in, OutputStream out, LogListenner log) {
		saida = out;
		entrada = in;
		this.log = log;
	}

	/**
	 * Copia o buffer lendo dos valores de 'desde' ate o final e
	 * escrevendo em 'ate', ajustando bufferSize.
	 */
	private void copyBuffer(int desde, int ate) {
		// Shifts the bytes from desde up to bufferSize down to ate and shrinks bufferSize to
		// match. Example: with bufferSize 10, desde 6 and ate 0, four bytes move to indexes 0..3
		// and bufferSize becomes 4. Nothing happens when ate is not below desde.
		if (ate < desde) {
			for (int i = 0; i < (bufferSize - desde); i++) {
				buffer[ate + i] = buffer[desde + i];
			}
			bufferSize = bufferSize - desde + ate;
			if (bufferSize < 0) bufferSize = 0;
		}
	}

	/**
	 * Limpa o buffer como se recebesse 'lastEnd' bytes.
	 */
	private void clearBuffer() {
		// Drops the last found frame and every byte before it; it is only reached after findMsg
		// has set lastEnd.
		copyBuffer(lastEnd, 0);
	}

	/**
	 * Here every command has a length byte at offset 3; when this returns true, findMsg instead
	 * reads the length from offset 2 and takes the frame as 5 bytes plus that value.
	 */
	protected boolean isNoFormatCmd(byte b) {
		return false;
	}

	/**
	 * Scans for the first byte in the start-byte range that is followed by a known command code
	 * and a HEX or BCD type byte. A normal frame spans 6 plus the length byte, so a length of 3
	 * means 9 bytes. A recognised header whose frame has not fully arrived ends the scan with
	 * false, so later bytes wait for more input.
	 */
	private boolean findMsg() {
		lastEnd = -1;
		lastBegin = 0;
		for (int i = 0; i < bufferSize - 4; i++) {
			// The start bytes are negative as Java bytes (0xA2..0xA6), so the signed comparison
			// still covers just that range.
			if (buffer[i] >= CMD && buffer[i] <= RSP_HIM) {
				int dataCount = 5;// REM = CMD+1+2+2
				if (isNoFormatCmd(buffer[i + 1])) {
					if (i + 3 < bufferSize)
						dataCount += buffer[i + 2] & 0xFF;
				} else {
					if (i + 4 < bufferSize)
						dataCount += 1 + (buffer[i + 3] & 0xFF);
				}

				if (isCmd(buffer[i + 1])
						&& (HEX == buffer[i + 2] || BCD == buffer[i + 2])) {
					if (dataCount + i <= bufferSize && dataCount > 5) {
						lastBegin = i;
						lastEnd = dataCount + i;
						System.err.println("");
						return true;
					} else
						return false;
				}
			}
		}
		return false;
	}

	public boolean sendAndWaitAck(byte[] msg) {
		return sendAndWaitAck(msg, readThreadNumber);
	}

	/**
	 * Clears the buffer and then, on each try, logs and writes the frame and then polls the input
	 * until a reply frame is found or TIMEOUT passes. A frame with a bad CRC, or one that is
	 * neither the matching ack nor an ERRO frame, is discarded and the search goes on. Bytes left
	 * from one try are kept for the next. I/O exceptions return false with lastError 0.
	 */
	protected boolean sendAndWaitAck(byte[] msg, int threadNumber) {

		int count = 0;
		long lastSend = 0;
		bufferSize = 0;
		lastBegin = 0;
		lastEnd = -1;

		while (readThreadNumber == threadNumber) {
			lastSend = new Date().getTime();
			try {
				count++;
				// count is raised before the check, so connection_tries 5 allows five sends.
				if (count > connection_tries) {
					lastError = 0;
					return false;
				}

				System.out.println();
				log.apendLnLog();
				printByteArray(msg, msg.length);
				System.out.println();
				log.apendLnLog();

				saida.write(msg);
				saida.flush();
			} catch (Exception ex) {
				ex.printStackTrace();
				lastError = 0;
				return false;
			}

			try {
				while (true) {
					// This inner loop polls available() without sleeping, so it spins until data
					// comes or the timeout ends it.
					if (findMsg()) {
						if (isCRCOk()) {
							if (isAck(msg)) {
								return true;
							} else {
								if (isNack(msg)) {
									// The device's error code is read from the data of the ERRO
									// frame. Every other failure leaves lastError at 0, below all
									// ERRO_* codes.
									lastError = (byte) convertData(buffer[lastBegin + 2],
											buffer, lastBegin + 4, lastBegin + buffer[lastBegin + 3] + 3);
									return false;
								}
							}
						}
						clearBuffer();
					}
					else
					{
						// Breaking out here returns to the outer loop, which sends the frame
						// again.
						if (new Date().getTime() - lastSend > TIMEOUT) {
							break;
						}
						// Reads at most the space left in the buffer, appending after the bytes
						// already held.
						if (entrada.available() > 0) {
							int old = bufferSize;
							bufferSize += entrada.read(buffer, bufferSize, buffer.length
									- bufferSize);

							printByteRedArray(buffer, old, bufferSize - old);

						}

					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				lastError = 0;
				return false;
			}

		}
		return false;
	}

	/**
	 * The CRC runs over the whole frame, its two CRC bytes included. A frame whose CRC bytes came
	 * from fillCRC yields a remainder of 0.
	 */
	private boolean isCRCOk() {
		return 0 == CRC(buffer, lastBegin, lastEnd - 1);
	}

	/**
	 * An ack must mirror the request: RSP answers CMD and RSP_HIM answers CMD_HIM, with the same
	 * command code.
	 */
	private boolean isAck(byte[] msg) {
		if (msg[0] == CMD) {
			return (buffer[lastBegin] == Protocolo.RSP && buffer[lastBegin + 1] == msg[1]);
		} else if (msg[0] == CMD_HIM) {
			return (buffer[lastBegin] == Protocolo.RSP_HIM && buffer[lastBegin + 1] == msg[1]);
		} else {
			return false;
		}
	}

	/**
	 * Any ERRO frame counts as a refusal, whatever request it follows.
	 */
	private boolean isNack(byte[] msg) {
		return (buffer[lastBegin] == Protocolo.ERRO);
	}

	public String lerHash(byte idTecla, String dataIni, String dataFim)
			throws IOException {
		return lerHash(false, idTecla, dataIni, dataFim);
	}

	public String lerHash(boolean him, byte idTecla, String dataIni, String dataFim)
			throws IOException {

		byte[] cmd = msgLerHash(him, idTecla, dataIni, dataFim);

		String hash = "";

		if (sendAndWaitAck(cmd, readThreadNumber)) {
			// Each data byte becomes two uppercase hex digits, so data 0x0A 0xFF gives "0AFF"; a
			// failed send returns the empty string.
			for (int i = 0; i < buffer[lastBegin + 3]; i++) {
				hash += String.format("%02X", buffer[lastBegin + 4 + i]);
			}
		}

		return hash;
	}

	public Long getLongMsgAnswer(byte[] cmd) {
		Long result = null;

		if (sendAndWaitAck(cmd, readThreadNumber)) {
			// The data runs from the frame's index 4 to its index (length byte) + 3 inclusive.
			result = convertData(buffer[lastBegin + 2], buffer, lastBegin + 4,
					lastBegin + buffer[lastBegin + 3] + 3);
		}
		return result;
	}

	public Long getSignalLongMsgAnswer(byte[] cmd) {
		Long result = null;

		if (sendAndWaitAck(cmd, readThreadNumber)) {
			result = convertSignalData(buffer[lastBegin + 2], buffer, lastBegin + 4,
					lastBegin + buffer[lastBegin + 3] + 3);
		}
		return result;
	}

	/**
	 * Narrows the unsigned value from getLongMsgAnswer to its low byte.
	 */
	public Byte getSignalByteMsgAnswer(byte[] cmd) {
		Long l = getLongMsgAnswer(cmd);

		if (null != l) {
			return l.byteValue();
		} else {
			return null;
		}
	}

	/**
	 * Returns the first data byte as it is, whatever the type byte or length.
	 */
	public Byte getByteMsgAnswer(byte[] cmd) {
		Byte result = null;

		if (sendAndWaitAck(cmd, readThreadNumber)) {
			result = buffer[lastBegin + 4];
		}
		return result;
	}

	public byte[] getByteArrayMsgAnswer(byte[] cmd) {
		if (sendAndWaitAck(cmd, readThreadNumber)) {
			// The length is read unsigned, so 0x80 copies 128 bytes.
			int size = (buffer[lastBegin + 3] & 0xFF);
			byte[] result = new byte[size];
			for (int i = 0; i < size; i++) {
				result[i] = buffer[lastBegin + i + 4];
			}
			return result;
		}
		return null;
	}

	public boolean getBooleanMsgAnswer(byte[] cmd) {
		return sendAndWaitAck(cmd, readThreadNumber);
	}

	public byte[] msgLerHash(byte idTecla, String dataIni, String dataFim) {
		return msgLerHash(false, idTecla, dataIni, dataFim);
	}

	public byte[] msgLerHash(boolean him, byte idTecla, String dataIni, String dataFim) {
		// 23 bytes: the 4 header bytes, one key id, two 8-byte values and the 2 CRC bytes; the
		// length byte therefore counts 17 data bytes.
		byte[] cmd = new byte[6 + 17];

		if (him) {
			cmd[0] = CMD_HIM;
		} else {
			cmd[0] = CMD;
		}
		cmd[1] = LE_HASH;
		cmd[2] = HEX;
		cmd[3] = 17;

		cmd[4] = idTecla;

		// Each value is a hex string left-padded with zeros to 16 digits and split into eight
		// bytes. "1A2B" gives six 0x00 bytes, then 0x1A and 0x2B. Only the first 16 digits are
		// used, and a non-hex pair throws NumberFormatException.
		String temp = dataIni;
		while (temp.length() < 16) {
			temp = "0" + temp;
		}
		for (int i = 0; i < 8; i++) {
			cmd[5 + i] = (byte) Integer.parseInt(temp.substring(2 * i,
					2 * i + 2), 16);
		}

		temp = dataFim;
		while (temp.length() < 16) {
			temp = "0" + temp;
		}
		for (int i = 0; i < 8; i++) {
			cmd[13 + i] = (byte) Integer.parseInt(temp.substring(2 * i,
					2 * i + 2), 16);
		}

		fillCRC(cmd);
		return cmd;
	}

	/**
	 * desde and ate are both inclusive indexes.
	 */
	public static long convertData(byte tipoDado, byte[] data, int desde,
								   int ate) {
		switch (tipoDado) {
			case HEX:
				return hexArrayToLong(data, desde, ate);
			case BCD:
				return bCDArrayToLong(data, desde, ate);
		}
		// Any type byte other than HEX or BCD yields -1.
		return -1;
	}

	public static long convertSignalData(byte tipoDado, byte[] data, int desde,
										 int ate) {
		switch (tipoDado) {
			case HEX:
				return hexSignalArrayToLong(data, desde, ate);
			case BCD:
				return bCDArrayToLong(data, desde, ate);
		}
		return -1;
	}

	/**
	 * Big-endian unsigned: bytes 0x01 0x02 give 258.
	 */
	private static long hexArrayToLong(byte[] data, int desde, int ate) {
		long total = 0;
		for (int i = desde; i <= ate; i++) {
			total <<= 8;
			total += (data[i] & 0xFF);
		}
		return total;
	}

	/**
	 * Sign and magnitude: the top bit of the first byte is the sign, so 0x80 0x05 gives -5. That
	 * bit is cleared inside the given array itself, so the buffer is changed.
	 */
	private static long hexSignalArrayToLong(byte[] data, int desde, int ate) {
		long total = 0;

		int signal = 1;

		if ((data[desde] & 0x80) != 0) {
			signal = -1;
			data[desde] &= 0x7F;
		}

		for (int i = desde; i <= ate; i++) {
			total <<= 8;
			total += (data[i] & 0xFF);
		}
		return total * signal;
	}

	/**
	 * Reads two decimal digits per byte from the last byte back, low nibble first. Bytes 0x12 0x34
	 * give 4 + 3*10 + 2*100 + 1*1000 = 1234.
	 */
	private static long bCDArrayToLong(byte[] data, int desde, int ate) {
		long total = 0;

		long base = 1;
		byte high;
		byte low;
		for (int i = ate; i >= desde; i--) {
			high = (byte) (data[i] & 0xF0);
			high >>>= 4;
			high &= 0x0F;

			low = (byte) (data[i] & 0xF);

			total += low * base;
			base *= 10;
			total += high * base;
			base *= 10;
		}
		return total;
	}

	/**
	 * Always three bytes, big-endian magnitude, with the sign in the top bit of the first byte: -5
	 * gives 0x80 0x00 0x05.
	 */
	private static byte[] longToHexArray(long num) {
		boolean positivo = true;
		if (num < 0) {
			num *= -1;
			positivo = false;
		}
		byte[] result = new byte[3];
		for (int i = result.length - 1; i > 0; i--) {
			result[i] = (byte) (num & 0xFF);
			num >>>= 8;
		}
		result[0] = (byte) (num & 0xFF);

		if (!positivo) {
			result[0] |= 0x80;
		}

		return result;
	}

	/**
	 * Counts the decimal digits and allocates half as many bytes, rounded up; 0 has no digits and
	 * gives an empty array.
	 */
	private static byte[] longToBCDArray(long num) {
		long temp = num;
		int vetSize = 0;
		while (temp != 0) {
			temp = temp / 10;
			vetSize++;// conta as casas
		}

		// 1/2 arredondando pra cima
		int byteLen = 0;
		if (vetSize % 2 == 0) {
			byteLen = vetSize / 2;
		} else {
			byteLen = (vetSize + 1) / 2;
		}
		boolean isOdd = (vetSize % 2) != 0;
		byte[] bcd = new byte[byteLen];
		byte tmp;

		// Digits are packed from the lowest, two per byte, with the even-indexed digit in the low
		// nibble. For 123, byte 0 becomes 0x23 and byte 1 becomes 0x01.
		for (int i = 0; i < vetSize; i++) {
			tmp = (byte) (num % 10);

			if (i == vetSize - 1 && isOdd) {
				bcd[i / 2] = tmp;
			} else if (i % 2 == 0) {
				bcd[i / 2] = tmp;
			} else {
				bcd[i / 2] |= tmp << 4; // Set top digit
			}
			num = num / 10;
		}

		// Reversing the bytes puts the most significant first, so 123 ends as 0x01 0x23 and 1234
		// as 0x12 0x34.
		for (int i = 0; i < byteLen / 2; i++) {
			tmp = bcd[i];
			bcd[i] = bcd[byteLen - i - 1];
			bcd[byteLen - i - 1] = tmp;
		}

		return bcd;
	}

	// /////////////////////////////////////////////////////////////////////////
	/**
	 * Calcula o CRC e coloca os dois bytes no final do vetor
	 *
	 * @param data
	 */
	public static void fillCRC(byte[] data) {
		// The CRC covers every byte but the last two, and is stored high byte first in those two.
		// The array needs at least four bytes, because CRC reads two bytes from its start.
		char crc_Dbyte = CRC(data, 0, data.length - 3);
		data[data.length - 2] = (byte) ((0xFF00 & crc_Dbyte) >> 8);
		data[data.length - 1] = (byte) (0xFF & crc_Dbyte);
	}

	/**
	 * Calcula o CRC
	 *
	 * @param data
	 * @param start
	 *            primeiro byte
	 * @param end
	 *            ultimo byte
	 * @return
	 */
	protected static char CRC(byte[] data, int start, int end) {
		// A CRC-16 by polynomial division with 0x8005, most significant bit first. The register is
		// loaded with the first two bytes, and each later bit is shifted in, with an XOR whenever
		// a 1 leaves the top.
		final short pattern = (short) 0x8005; /* pattern padrao (direito) */
		final char first_bit_mask16 = 0x8000;
		final char first_bit_mask8 = 0x80;
		char aux = (char) data[start];
		char crc_Dbyte = (char) (((aux & 0xFF) << 8));
		/* inicia o CRC no primeiro byte */

		aux = (char) data[start + 1];
		aux = (char) (0xFF & aux);
		crc_Dbyte |= aux;
		/* move-se para o estagio de estouro */

		int i;
		int bit_counter;

		char shiftBit;

		/* inicia a divisao do CRC */

		start += 2;

		for (i = start; i <= end; i++) {
			aux = (char) data[i];
			aux = (char) (0xFF & aux);
			for (bit_counter = 0; bit_counter < 8; bit_counter++) {
				shiftBit = (char) (crc_Dbyte & first_bit_mask16);

				crc_Dbyte <<= 1; /* calculo do CRC */

				/* obtem o bit do msg para o CRC i.e. aux & fisrt_bit_mask8 */
				if ((aux & first_bit_mask8) != 0) {
					crc_Dbyte |= 1;
				}
				/* variavel (bit) shift vindo de baixo */
				aux <<= 1;
				/* xor no caso disto ter pulado pra fora de crc dbyte */
				if (shiftBit != 0) {
					crc_Dbyte ^= pattern;
				}
			}
		}

		// Shifting in 16 zero bits completes the division. That is why running the same routine
		// over a frame with its CRC appended gives 0.
		for (bit_counter = 0; bit_counter < 16; bit_counter++) {
			shiftBit = (char) (crc_Dbyte & first_bit_mask16);

			crc_Dbyte <<= 1; /* calculo do CRC */

			if (shiftBit != 0) {
				crc_Dbyte ^= pattern;
			}
		}
		return crc_Dbyte;
	}

	private void printByteArray(byte[] data, int size) {
		System.out.println("");
		log.apendLnLog();
		printByteArray(data, 0, size);
	}

	private void printByteArray(byte[] data, int begin, int size) {
		for (int i = 0; i < size; i++) {
			System.out.printf("%02X ", data[begin + i]);
			log.apendLog(String.format("%02X ", data[begin + i]));
		}
	}

	/**
	 * Received bytes go to standard error, and sent bytes to standard output, so the two
	 * directions can be told apart; both reach the log.
	 */
	private void printByteRedArray(byte[] data, int begin, int size) {
		for (int i = 0; i < size; i++) {
			System.err.printf("%02X ", data[begin + i]);
			log.apendLog(String.format("%02X ", data[begin + i]));
		}
	}

	/********************
	 * Comandos
	 ********************/
	public byte[] msgNOP() {
		// The smallest frame: no data, so only the header and the CRC, 6 bytes in all.
		byte[] cmd = new byte[6];
		cmd[0] = CMD;
		cmd[1] = NOP;
		cmd[2] = HEX;// ignorado
		cmd[3] = 0;
		fillCRC(cmd);

		return cmd;
	}

	/**
	 * Sent with the CMD_HIM start byte, so only an RSP_HIM reply counts as its ack.
	 */
	public byte[] msgTime() {
		byte[] cmd = new byte[6];
		cmd[0] = CMD_HIM;
		cmd[1] = TIME;
		cmd[2] = HEX;// ignorado
		cmd[3] = 0;
		fillCRC(cmd);

		return cmd;
	}

	public byte[] msgVersao() {
		byte[] cmd = new byte[6];
		cmd[0] = CMD;
		cmd[1] = VERSAO;
		cmd[2] = HEX;
		cmd[3] = 0;
		fillCRC(cmd);
		return cmd;
	}

	public byte[] msgVersao(byte cod) {
		byte[] cmd = new byte[7];
		cmd[0] = CMD;
		cmd[1] = VERSAO;
		cmd[2] = HEX;
		cmd[3] = 1;
		cmd[4] = cod;
		fillCRC(cmd);
		return cmd;
	}

	public byte[] msgSerial() {
		byte[] cmd = new byte[6];
		cmd[0] = CMD_HIM;
		cmd[1] = SERIAL;
		cmd[2] = HEX;// ignorado
		cmd[3] = 0;
		fillCRC(cmd);

		return cmd;
	}

	public int getConnection_tries() {
		return connection_tries;
	}

	public void setConnection_tries(int connection_tries) {
		this.connection_tries = connection_tries;
	}

	public byte[] msgSetSemente(String semente) {
		return msgSetSemente(semente, false);
	}

	public byte[] msgSetSemente(String semente, boolean him) {

		// An odd-length hex string gains a leading zero, so "ABC" becomes "0ABC" and gives data
		// 0x0A 0xBC in an 8-byte frame.
		if (semente.length() % 2 == 1) {
			semente = "0" + semente;
		}
		byte size = (byte) (semente.length() / 2);
		byte[] cmd = new byte[6 + size];

		if (him) {
			cmd[0] = CMD_HIM;
		} else {
			cmd[0] = CMD;
		}

		cmd[1] = SEMENTE;
		cmd[2] = HEX;
		cmd[3] = size;
		String byteSemente;
		for (int i = 0; i < size; i++) {
			byteSemente = semente.substring(2 * i, 2 * i + 2);
			cmd[4 + i] = (byte) Integer.parseInt(byteSemente, 16);
		}
		fillCRC(cmd);

		return cmd;
	}

	public boolean isCmd(byte cmd) {
		// SERIAL (0x87) is negative as a byte, so it lies outside the 0..4 range and needs its own
		// check.
		return (cmd >= NOP && cmd <= TIME) || cmd == SERIAL;
	}
}
