/*
 * Plays every part around ExampleExporter in one JVM. It sets preferences, starts the service as
 * an activity would, connects as a driver over TCP to send IPv4 headers, and reads the UDP export
 * as a collector; the other tests reuse these helpers. await and receive both give up after 15
 * seconds of real time. Packet decodes one datagram into header values, templates and flows.
 */
package fentenex.flowoid.exporter.example;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import fentenex.flowoid.exporter.Driver;
import fentenex.flowoid.exporter.ExporterService;
import fentenex.flowoid.exporter.TemplateField.TypeDefinition;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the Android host, a driver and a collector around ExampleExporter, and prints each
 * NetFlow v9 packet that arrives. Run with: mvn -q test -Dtest=ExampleRun
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
	public static final String LOCALHOST = "127.0.0.1";

	@Test
	public void run() throws Exception {
		DatagramSocket collector = new DatagramSocket(0, InetAddress.getByName(LOCALHOST));
		setPreferences(9995, collector.getLocalPort());
		ExampleExporter service = start();
		try (Socket driver = connectDriver()) {
			send(driver, ipv4("10.0.0.1", "10.0.0.2", 6, 0x02, 60));
			send(driver, ipv4("10.0.0.1", "10.0.0.2", 6, 0x10, 1500));
			send(driver, ipv4("10.0.0.3", "10.0.0.4", 17, 0, 120));
			send(driver, ipv4("10.0.0.1", "10.0.0.2", 6, 0x11, 52));
			send(driver, ipv4("10.0.0.3", "10.0.0.4", 17, 0, 80));
			await(() -> ExporterService.getStatRecognizedSniffedPackets() == 5);
			// The flows may arrive spread over several packets, so packets are read until two
			// flows have come in.
			for (int flows = 0; flows < 2; ) {
				Packet packet = receive(collector);
				System.out.println(packet);
				flows += packet.flows.size();
			}
		}
		// Waits until nothing is queued, so the counts printed below no longer change.
		await(() -> ExporterService.getStatNetflowsWaitingToBeExported() == 0);
		System.out.println("Sniffed " + ExporterService.getStatSniffedPackets()
				+ ", recognized " + ExporterService.getStatRecognizedSniffedPackets()
				+ ", unrecognized " + ExporterService.getStatUnrecognizedSniffedPackets()
				+ ", failed " + ExporterService.getStatFailedSniffedPackets()
				+ "; packets exported " + ExporterService.getStatExportedPackets()
				+ ", flows exported " + ExporterService.getStatExportedNetFlows()
				+ ", rejected " + ExporterService.getStatRejectedNetFlows()
				+ ", active " + ExporterService.getStatActiveNetflows()
				+ ", waiting " + ExporterService.getStatNetflowsWaitingToBeExported()
				+ "; drivers connected " + ExporterService.getStatConnectedDrivers()
				+ ", driver fails " + Driver.getStatDriverFails());
		service.onDestroy();
		collector.close();
	}

	/**
	 * The preferences an app sets before it starts its exporter.
	 */
	public static void setPreferences(int driversPort, int collectorPort) {
		ExporterService.setPrefDriversPort(driversPort);
		ExporterService.setPrefCollectorAddr(LOCALHOST);
		ExporterService.setPrefCollectorPort(collectorPort);
		// The check interval is in seconds, since receive multiplies it by 1000.
		ExporterService.setPrefNetflowTimeout(1);
		ExporterService.setPrefTimeBeforeNetFlowEnd(0);
		ExporterService.setPrefMaxHeadersSize(128);
		ExporterService.setPrefMaxExportPacketSize(1400);
		ExporterService.setPrefMinRecordsByFlowset(1);
		ExporterService.setPrefSendTemplatesEveryNPackets(1);
		ExporterService.setPrefCheckToExportInterval(1);
		// 0 leaves the driver checking loop off unless a test sets an interval.
		ExporterService.setPrefCheckDriversInterval(0);
		ExporterService.setPrefMaxNetflowsToTrack(100);
		ExporterService.setPrefPacketTimeout(1);
	}

	/**
	 * Starts ExampleExporter from an activity, as an app does.
	 */
	public static ExampleExporter start() {
		Application application = RuntimeEnvironment.getApplication();
		// ExportPacket derives its source ID from this setting, so the value is fixed before the
		// service starts.
		Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
		ExporterService.start(Robolectric.buildActivity(Activity.class).setup().get(), ExampleExporter.class);
		// ExporterService.start only requests the service. The started intent is taken from the
		// shadow application and used here to create and start the service.
		Intent intent = shadowOf(application).getNextStartedService();
		return Robolectric.buildService(ExampleExporter.class, intent).create().startCommand(0, 1).get();
	}

	public static Socket connectDriver() {
		// An array is used because the lambda can assign only through an effectively final
		// variable.
		Socket[] socket = new Socket[1];
		await(() -> {
			try {
				// Retried until the service has bound the drivers port.
				socket[0] = new Socket(LOCALHOST, ExporterService.getPrefDriversPort());
				return true;
			} catch (IOException e) {
				return false;
			}
		});
		return socket[0];
	}

	/**
	 * Sends headers as a driver does: behind their 2-byte little-endian length.
	 */
	public static void send(Socket driver, byte[] headers) throws IOException {
		OutputStream out = driver.getOutputStream();
		// A 40-byte header, for example, is preceded by the bytes 40, 0.
		out.write(new byte[] {(byte) headers.length, (byte) (headers.length >> 8)});
		out.write(headers);
		out.flush();
	}

	/**
	 * An IPv4 header, followed by a TCP header when protocol is 6. totalLength is the packet's
	 * length as the IPv4 header gives it.
	 */
	public static byte[] ipv4(String src, String dst, int protocol, int tcpFlags, int totalLength) throws IOException {
		// For TCP, a 20-byte TCP header follows the 20-byte IPv4 header; other protocols get the
		// IPv4 header only.
		ByteBuffer headers = ByteBuffer.allocate(protocol == 6 ? 40 : 20);
		// 0x45 means version 4 with a 5-word (20-byte) header. totalLength goes into bytes 2 and
		// 3, and the protocol into byte 9.
		headers.put(0, (byte) 0x45).putShort(2, (short) totalLength).put(9, (byte) protocol);
		headers.put(12, InetAddress.getByName(src).getAddress()).put(16, InetAddress.getByName(dst).getAddress());
		// Byte 32 is the TCP data offset (5 words) and byte 33 the flags, which FlowRecord.isEnded
		// reads.
		if (protocol == 6)
			headers.put(32, (byte) 0x50).put(33, (byte) tcpFlags);
		return headers.array();
	}

	public static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			// Polls every 50 ms and fails after 15 seconds.
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Moves the clock one export check at a time until a packet reaches the collector.
	 */
	public static Packet receive(DatagramSocket collector) throws IOException {
		// 65535 bytes is enough for any UDP datagram.
		DatagramPacket datagram = new DatagramPacket(new byte[65535], 65535);
		// Each attempt waits up to 300 ms of real time for a datagram after the clock has moved
		// one check.
		collector.setSoTimeout(300);
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			SystemClock.sleep(ExporterService.getPrefCheckToExportInterval() * 1000L);
			try {
				collector.receive(datagram);
				return new Packet(ByteBuffer.wrap(datagram.getData(), 0, datagram.getLength()));
			} catch (SocketTimeoutException e) {
				assertTrue("no export packet", System.currentTimeMillis() < end);
			}
		}
	}

	/**
	 * One NetFlow v9 packet as a collector reads it. Templates are kept across packets, since
	 * they are not sent in every one.
	 */
	public static class Packet {
		private static final Map<Integer, int[]> knownTemplates = new HashMap<Integer, int[]>();
		public final int version, count;
		public final long sysUpTime, unixSecs, sequence, sourceID;
		/** Template ID to its field types and lengths, in pairs. */
		public final Map<Integer, int[]> templates = new LinkedHashMap<Integer, int[]>();
		/** Each flow's field values, by field type, in template order. */
		public final List<Map<Integer, Long>> flows = new ArrayList<Map<Integer, Long>>();

		public Packet(ByteBuffer bytes) {
			version = bytes.getShort() & 0xFFFF;
			count = bytes.getShort() & 0xFFFF;
			sysUpTime = bytes.getInt() & 0xFFFFFFFFL;
			unixSecs = bytes.getInt() & 0xFFFFFFFFL;
			sequence = bytes.getInt() & 0xFFFFFFFFL;
			sourceID = bytes.getInt() & 0xFFFFFFFFL;
			// Each flowset starts with a 2-byte ID and a 2-byte length, and the length counts
			// those 4 bytes too.
			while (bytes.remaining() >= 4) {
				int start = bytes.position();
				int flowSetID = bytes.getShort() & 0xFFFF;
				int end = start + (bytes.getShort() & 0xFFFF);
				// Flowset ID 0 holds template records: the template ID, the field count, then a
				// type and a length for each field.
				if (flowSetID == 0) {
					while (bytes.position() < end) {
						int templateID = bytes.getShort() & 0xFFFF;
						// A field count of 5 gives 10 ints, which are five type and length pairs.
						int[] fields = new int[2 * bytes.getShort()];
						for (int i = 0; i < fields.length; i++)
							fields[i] = bytes.getShort() & 0xFFFF;
						templates.put(templateID, fields);
						knownTemplates.put(templateID, fields);
					}
				} else {
					// A collector skips the data of a template it has not been sent yet.
					int[] fields = knownTemplates.getOrDefault(flowSetID, new int[0]);
					int recordLength = 0;
					// The record length is the sum of the field lengths; for ExampleExporter's
					// template that is 4 + 4 + 1 + 4 + 4 = 17.
					for (int i = 1; i < fields.length; i += 2)
						recordLength += fields[i];
					// Reading stops when fewer bytes than one record are left, so padding is never
					// read as a record. A zero length, as for an unknown template, reads nothing.
					while (recordLength > 0 && end - bytes.position() >= recordLength) {
						Map<Integer, Long> flow = new LinkedHashMap<Integer, Long>();
						for (int i = 0; i < fields.length; i += 2) {
							long value = 0;
							// Values are read big-endian, so 0x0A 0x00 0x00 0x01 gives 167772161.
							for (int b = 0; b < fields[i + 1]; b++)
								value = value << 8 | bytes.get() & 0xFF;
							flow.put(fields[i], value);
						}
						flows.add(flow);
					}
				}
				// Jumps to the flowset's end, past any padding or skipped data.
				bytes.position(end);
			}
		}

		@Override
		public String toString() {
			StringBuilder text = new StringBuilder("NetFlow v" + version + ": count " + count + ", sysUpTime "
					+ sysUpTime + " ms, UNIX secs " + unixSecs + ", sequence " + sequence + ", source ID " + sourceID);
			for (Map.Entry<Integer, int[]> template : templates.entrySet()) {
				text.append("\n  template ").append(template.getKey()).append(":");
				for (int i = 0; i < template.getValue().length; i += 2)
					text.append(" ").append(name(template.getValue()[i])).append("(").append(template.getValue()[i + 1]).append(")");
			}
			for (Map<Integer, Long> flow : flows) {
				text.append("\n  flow:");
				for (Map.Entry<Integer, Long> field : flow.entrySet()) {
					long value = field.getValue();
					// Address fields are printed as dotted quads, so 167772161 prints as 10.0.0.1.
					text.append(" ").append(name(field.getKey())).append("=").append(name(field.getKey()).endsWith("ADDR")
							? (value >> 24) + "." + (value >> 16 & 0xFF) + "." + (value >> 8 & 0xFF) + "." + (value & 0xFF)
							: String.valueOf(value));
				}
			}
			return text.toString();
		}

		/**
		 * Maps a field type to its TypeDefinition name, or to the number itself when no definition
		 * matches.
		 */
		private static String name(int type) {
			for (TypeDefinition definition : TypeDefinition.values())
				if (definition.getValue() == type)
					return definition.name();
			return String.valueOf(type);
		}
	}
}
