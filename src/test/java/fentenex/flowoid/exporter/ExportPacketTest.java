/*
 * Builds an export packet from one template flowset and one data flowset holding two one-byte
 * records, then reads back its 20-byte NetFlow v9 header and the flowsets that follow it.
 * uptimeMillis reads the host uptime, so sysUpTime can be bounded by readings taken just before
 * and just after serializing.
 */
package fentenex.flowoid.exporter;

import android.content.ContentResolver;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import fentenex.flowoid.exporter.DataRecordTest.Record;
import fentenex.flowoid.exporter.DataRecordTest.Value;
import fentenex.flowoid.exporter.TemplateField.TypeDefinition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ExportPacketTest {
	private static long uptimeMillis() throws Exception {
		// The first number in /proc/uptime is seconds since boot, with a fraction; multiplying by
		// 1000 gives milliseconds.
		return (long) (Double.parseDouble(Files.readString(Paths.get("/proc/uptime")).split("\\s+")[0]) * 1000);
	}

	@Test
	public void headerThenTemplateAndDataFlowSets() throws Exception {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		// The source ID is derived from this setting, so the test fixes its value.
		Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "feedfacecafebeef");
		TemplateRecord template = DataRecordTest.template(1200, TypeDefinition.PROTOCOL);
		TemplateFlowSet templates = new TemplateFlowSet();
		templates.registerTemplateRecord(1200, template);
		DataFlowSet data = new DataFlowSet(template);
		data.addDataRecord(new Record(template, new Value(6)));
		data.addDataRecord(new Record(template, new Value(17)));
		ExportPacket packet = new ExportPacket(resolver);
		packet.setTemplateFlowSet(templates);
		packet.addDataFlowSet(data);
		ExportPacket.incSequenceNumber();
		int sequence = ExportPacket.getSequenceNumber();

		long before = uptimeMillis();
		byte[] bytes = packet.toPrimitiveBytes();
		long after = uptimeMillis();
		ByteBuffer header = ByteBuffer.wrap(bytes);
		assertEquals(9, header.getShort());
		// Count covers every record in the packet: one template record plus two data records.
		assertEquals(3, header.getShort());
		long sysUpTime = header.getInt() & 0xFFFFFFFFL;
		// sysUpTime must lie within one second of the uptime read on either side.
		assertTrue(sysUpTime + " ms", sysUpTime >= before - 1000 && sysUpTime <= after + 1000);
		assertEquals(System.currentTimeMillis() / 1000, header.getInt(), 2);
		assertEquals(sequence, header.getInt());
		// The source ID is the absolute value of the hash code of the ANDROID_ID string.
		assertEquals(Math.abs("feedfacecafebeef".hashCode()), header.getInt());
		List<Byte> flowSets = new ArrayList<Byte>(templates.toBytes());
		flowSets.addAll(data.toBytes());
		// After the header come the template flowset and then the data flowset, each byte for byte
		// as it serializes on its own.
		assertEquals(flowSets, packet.toBytes().subList(20, bytes.length));
		assertEquals(bytes.length, packet.getTotalLength());
	}
}
