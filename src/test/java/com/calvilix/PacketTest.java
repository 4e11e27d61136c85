/*
 * Checks packetProc's packet rules directly, without any activity. A set request must match the
 * expected bytes and pass back through the parsers. A get request is eight bytes long. An ack
 * keeps the request's category and type and carries the ack status. A packet with a flipped tail
 * bit, a length one short or a changed first byte must fail integrityPacket.
 */
package com.calvilix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The command-packet rules the device link rests on. */
@RunWith(RobolectricTestRunner.class)
public class PacketTest {

	@Test
	public void requestsCarryHeaderBodyAndTail() {
		byte[] set = packetProc.reqSetPacket(packetCommand.CATEGORY_RESULT, (byte) 2, new byte[] { 77, 66 }, (byte) 2);
		// The expected array is the whole packet. The body bytes 77 and 66 follow six leading
		// bytes, and the tail is 260 cast to byte followed by its bitwise complement.
		assertArrayEquals(new byte[] { 100, 5, 2, 6, 2, 2, 77, 66, (byte) 260, (byte) ~260 }, set);
		// integrityPacket returns 1 for an accepted packet and 0 for a refused one.
		assertEquals(1, packetProc.integrityPacket(set, set.length));
		assertEquals(77, packetProc.parsingResult_value(set));
		assertEquals(66, packetProc.parsingResult_grade(set));
		assertEquals(packetCommand.DEVICE_THIS, packetProc.parsingDeviceID(set));

		byte[] get = packetProc.reqGetPacket(packetCommand.CATEGORY_LENS);
		assertEquals(8, get.length);
		assertEquals(packetCommand.STATUS_GET_REQ, packetProc.parsingStatus(get));
		assertEquals(packetCommand.CATEGORY_LENS, packetProc.parsingCategory(get));
	}

	@Test
	public void ackAnswersTheRequestWithStatusPlusTwo() {
		byte[] req = packetProc.reqSetPacket(packetCommand.CATEGORY_PAGE, packetCommand.PAGE_SCOPE, null, (byte) 0);
		byte[] ack = packetProc.ackPacket(req, req.length);
		assertEquals(packetCommand.STATUS_SET_ACK, packetProc.parsingStatus(ack));
		assertEquals(packetCommand.CATEGORY_PAGE, packetProc.parsingCategory(ack));
		assertEquals(packetCommand.PAGE_SCOPE, packetProc.parsingType(ack));
		assertEquals(1, packetProc.integrityPacket(ack, ack.length));
	}

	@Test
	public void badPacketsAreRefused() {
		byte[] p = packetProc.reqSetPacket((byte) 3, (byte) 1, null, (byte) 0);
		// Flipping the lowest bit of the last byte breaks the tail.
		p[p.length - 1] ^= 1;
		assertEquals(0, packetProc.integrityPacket(p, p.length));
		p = packetProc.reqSetPacket((byte) 3, (byte) 1, null, (byte) 0);
		// The packet is intact, but the length given is one byte short.
		assertEquals(0, packetProc.integrityPacket(p, p.length - 1));
		p[0] = 99;
		assertEquals(0, packetProc.integrityPacket(p, p.length));
	}
}
