/*
 * Drives a running ExampleExporter end to end: headers go in over TCP, sent as a driver would, and
 * NetFlow v9 packets come out to a UDP collector socket that each test reads. Every test instance
 * binds a fresh collector and a new drivers port, and applies the shared preferences before a test
 * changes the ones it needs. The counters are static, so tests compare against values read
 * beforehand. sniff starts the service and blocks until every header sent has been counted.
 */
package fentenex.flowoid.exporter;

import android.os.SystemClock;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Map;

import fentenex.flowoid.exporter.example.ExampleExporter;
import fentenex.flowoid.exporter.example.ExampleRun;
import fentenex.flowoid.exporter.example.ExampleRun.Packet;
import fentenex.flowoid.exporter.example.R;

import static fentenex.flowoid.exporter.example.ExampleRun.await;
import static fentenex.flowoid.exporter.example.ExampleRun.connectDriver;
import static fentenex.flowoid.exporter.example.ExampleRun.ipv4;
import static fentenex.flowoid.exporter.example.ExampleRun.receive;
import static fentenex.flowoid.exporter.example.ExampleRun.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExporterServiceTest {
	/**
	 * Incremented once per instance, and JUnit makes one instance per test, so no two tests reuse
	 * a drivers port.
	 */
	private static int driversPort = 9200;
	private static final long SRC = 0x0A000001L;
	private final DatagramSocket collector;
	private ExampleExporter service;

	public ExporterServiceTest() throws IOException {
		// Port 0 lets the system pick a free port, and the exporter is then told to send to it.
		collector = new DatagramSocket(0, InetAddress.getByName(ExampleRun.LOCALHOST));
		ExampleRun.setPreferences(driversPort++, collector.getLocalPort());
	}

	@After
	public void stop() {
		// The service is null when a test has already destroyed it itself.
		if (service != null)
			service.onDestroy();
		collector.close();
	}

	private static int handledHeaders() {
		// sniff waits on this sum and treats a header as handled once it is counted as recognized
		// or failed.
		return ExporterService.getStatRecognizedSniffedPackets() + ExporterService.getStatFailedSniffedPackets();
	}

	/**
	 * Starts the exporter, sends the headers as one driver, and waits until they are all handled.
	 */
	private void sniff(byte[]... headers) throws IOException {
		service = ExampleRun.start();
		// The sum is read after start and before sending, so only this call's headers are waited
		// for.
		int handled = handledHeaders();
		try (Socket driver = connectDriver()) {
			for (byte[] header : headers)
				send(driver, header);
			await(() -> handledHeaders() == handled + headers.length);
		}
	}

	@Test
	public void headersInOverTcpFlowOutAsNetFlowV9OverUdp() throws Exception {
		// A timeout of 0 lets the flow go out without forceExport.
		ExporterService.setPrefNetflowTimeout(0);
		sniff(ipv4("10.0.0.1", "10.0.0.2", 6, 0x02, 60), ipv4("10.0.0.1", "10.0.0.2", 6, 0x10, 40),
				ipv4("10.0.0.1", "10.0.0.2", 6, 0x10, 100));

		Packet packet = receive(collector);
		assertEquals(9, packet.version);
		// Template fields come in type and length pairs, so 5 pairs means five fields.
		assertEquals(5, packet.templates.get(ExampleExporter.TEMPLATE_ID).length / 2);
		assertEquals(1, packet.flows.size());
		Map<Integer, Long> flow = packet.flows.get(0);
		// Field types 8, 12, 4, 2 and 1 are NetFlow v9's source address, destination address,
		// protocol, packet count and byte count. Here that is 3 packets of 60 + 40 + 100 = 200
		// bytes.
		assertEquals(SRC, (long) flow.get(8));
		assertEquals(0x0A000002L, (long) flow.get(12));
		assertEquals(6L, (long) flow.get(4));
		assertEquals(3L, (long) flow.get(2));
		assertEquals(200L, (long) flow.get(1));
	}

	@Test
	public void flowEndedByFinIsExportedWithoutForcing() throws Exception {
		ExporterService.setPrefNetflowTimeout(600);
		// With a timeout of 600, only the FIN+ACK header (0x11) ends the first flow, and the
		// second flow stays tracked.
		sniff(ipv4("10.0.0.1", "10.0.0.2", 6, 0x02, 60), ipv4("10.0.0.3", "10.0.0.4", 6, 0x02, 60),
				ipv4("10.0.0.1", "10.0.0.2", 6, 0x11, 40));

		Packet packet = receive(collector);
		assertEquals(1, packet.flows.size());
		assertEquals(SRC, (long) packet.flows.get(0).get(8));
		assertEquals(2L, (long) packet.flows.get(0).get(2));
		assertEquals(1, ExporterService.getStatActiveNetflows());
	}

	@Test
	public void headerTooBigEndsThatDriversConnection() throws Exception {
		service = ExampleRun.start();
		try (Socket driver = connectDriver()) {
			await(() -> ExporterService.getStatConnectedDrivers() == 1);
			int sniffed = ExporterService.getStatSniffedPackets();
			// setPreferences sets the maximum header size to 128. A 128-byte header is still
			// sniffed, and a 129-byte one drops the connection.
			send(driver, new byte[128]);
			send(driver, new byte[129]);
			await(() -> ExporterService.getStatConnectedDrivers() == 0);
			assertEquals(sniffed + 1, ExporterService.getStatSniffedPackets());
		}
	}

	@Test
	public void headersSplitAcrossTcpSegmentsAreReadWhole() throws Exception {
		ExporterService.setPrefNetflowTimeout(600);
		service = ExampleRun.start();
		int recognized = ExporterService.getStatRecognizedSniffedPackets();
		byte[] header = ipv4("10.0.0.1", "10.0.0.2", 6, 0x02, 60);
		try (Socket driver = connectDriver()) {
			// No-delay, together with a pause after each write, lets each slice arrive as its own
			// segment.
			driver.setTcpNoDelay(true);
			OutputStream out = driver.getOutputStream();
			// 42 bytes in all: the length bytes 40, 0 followed by the 40-byte header.
			byte[] frame = ByteBuffer.allocate(42).put((byte) 40).put((byte) 0).put(header).array();
			// The length splits after its first byte, then the header after 10 bytes.
			for (int[] segment : new int[][] {{0, 1}, {1, 12}, {12, 42}}) {
				out.write(frame, segment[0], segment[1] - segment[0]);
				Thread.sleep(200);
			}
			send(driver, header);
			await(() -> ExporterService.getStatRecognizedSniffedPackets() == recognized + 2);
		}
		// Export has to be forced here because the timeout of 600 keeps the flow open.
		ExporterService.forceExport();
		Packet packet = receive(collector);
		assertEquals(1, packet.flows.size());
		assertEquals(SRC, (long) packet.flows.get(0).get(8));
		assertEquals(2L, (long) packet.flows.get(0).get(2));
	}

	@Test
	public void flowsPastTheLimitAreRejectedAndRefusedHeadersFailed() throws Exception {
		// Only one flow can be tracked. The second UDP flow is rejected, yet its header still
		// counts as recognized. The IPv6 header, with version nibble 6, counts as failed.
		ExporterService.setPrefMaxNetflowsToTrack(1);
		ExporterService.setPrefNetflowTimeout(600);
		int rejected = ExporterService.getStatRejectedNetFlows();
		int failed = ExporterService.getStatFailedSniffedPackets();
		int recognized = ExporterService.getStatRecognizedSniffedPackets();
		byte[] ipv6 = new byte[40];
		ipv6[0] = 0x60;
		sniff(ipv4("10.0.0.1", "10.0.0.2", 17, 0, 60), ipv4("10.0.0.3", "10.0.0.4", 17, 0, 60), ipv6);

		assertEquals(rejected + 1, ExporterService.getStatRejectedNetFlows());
		assertEquals(failed + 1, ExporterService.getStatFailedSniffedPackets());
		assertEquals(recognized + 2, ExporterService.getStatRecognizedSniffedPackets());
		ExporterService.forceExport();
		Packet packet = receive(collector);
		assertEquals(1, packet.flows.size());
		assertEquals(SRC, (long) packet.flows.get(0).get(8));
	}

	@Test
	public void templatesGoOutEveryNPackets() throws Exception {
		// With templates sent every 2 packets, consecutive packets alternate, and the test expects
		// templates on even sequence numbers.
		ExporterService.setPrefSendTemplatesEveryNPackets(2);
		ExporterService.setPrefNetflowTimeout(0);
		sniff(ipv4("10.0.0.1", "10.0.0.2", 17, 0, 60));
		Packet first = receive(collector);
		try (Socket driver = connectDriver()) {
			send(driver, ipv4("10.0.0.3", "10.0.0.4", 17, 0, 60));
			await(() -> ExporterService.getStatActiveNetflows() == 1);
		}
		Packet second = receive(collector);

		assertEquals(first.sequence + 1, second.sequence);
		assertEquals(first.sequence % 2 == 0, !first.templates.isEmpty());
		assertNotEquals(first.templates.isEmpty(), second.templates.isEmpty());
	}

	@Test
	public void queuedFlowsWaitForMinRecordsOrPacketTimeoutAndSplitByMaxSize() throws Exception {
		// Flows are held while there are fewer than 3 records, until the packet timeout of 2 runs
		// out. A maximum packet size of 1 then puts each flow in a packet of its own.
		ExporterService.setPrefNetflowTimeout(0);
		ExporterService.setPrefMinRecordsByFlowset(3);
		ExporterService.setPrefPacketTimeout(2);
		ExporterService.setPrefMaxExportPacketSize(1);
		sniff(ipv4("10.0.0.1", "10.0.0.2", 17, 0, 60), ipv4("10.0.0.3", "10.0.0.4", 17, 0, 60));

		// Queued at an export check, once their expiry time is past; then held for the packet timeout.
		await(() -> {
			SystemClock.sleep(1000);
			return ExporterService.getStatNetflowsWaitingToBeExported() == 2;
		});
		assertEquals(1, receive(collector).flows.size());
		assertEquals(1, receive(collector).flows.size());
		await(() -> ExporterService.getStatNetflowsWaitingToBeExported() == 0);
	}

	@Test
	public void forceExportExportsEveryTrackedFlowAtOnce() throws Exception {
		// A timeout of 600 and a minimum of 100 records keep the regular checks from exporting.
		// forceExport then sends both flows at once, with templates, even though the template
		// interval is 0.
		ExporterService.setPrefNetflowTimeout(600);
		ExporterService.setPrefMinRecordsByFlowset(100);
		ExporterService.setPrefSendTemplatesEveryNPackets(0);
		int exported = ExporterService.getStatExportedNetFlows();
		sniff(ipv4("10.0.0.1", "10.0.0.2", 17, 0, 60), ipv4("10.0.0.3", "10.0.0.4", 17, 0, 60));

		ExporterService.forceExport();
		Packet packet = receive(collector);
		assertEquals(2, packet.flows.size());
		assertFalse(packet.templates.isEmpty());
		assertEquals(exported + 2, ExporterService.getStatExportedNetFlows());
		assertEquals(0, ExporterService.getStatActiveNetflows());
	}

	@Test
	public void onDestroyClosesThePortStopsTheDriversAndCallsOnStop() throws Exception {
		// With no headers, sniff only starts the service.
		sniff();
		Driver driver = Driver.use(RuntimeEnvironment.getApplication(), R.raw.driver, "eth0", "ip");
		assertTrue(driver.isWorking());

		service.onDestroy();
		service = null;
		// Once the service is destroyed, nothing listens on the drivers port any more.
		assertThrows(ConnectException.class, () -> new Socket(ExampleRun.LOCALHOST, ExporterService.getPrefDriversPort()));
		await(() -> !driver.isWorking());
		assertTrue(ShadowLog.getLogsForTag("EXAMPLE").stream().anyMatch(log -> log.msg.equals("Exporter stopped")));
	}

	@Test
	public void onDestroyStopsAServiceWhoseDriversPortWasTaken() throws Exception {
		// The drivers port is held before the service starts, so the service cannot bind it and
		// stops itself. onStop is still logged.
		try (ServerSocket taken = new ServerSocket(ExporterService.getPrefDriversPort())) {
			service = ExampleRun.start();
			await(() -> shadowOf(service).isStoppedBySelf());
			service.onDestroy();
			service = null;
		}
		assertTrue(ShadowLog.getLogsForTag("EXAMPLE").stream().anyMatch(log -> log.msg.equals("Exporter stopped")));
	}
}
