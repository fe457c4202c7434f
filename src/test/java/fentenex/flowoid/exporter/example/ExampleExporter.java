/*
 * Shows what an app supplies to ExporterService: a driver to start, a template registered once,
 * and a filter that turns each sniffed header into a flow record. processPacketFiltering passes
 * IPv4 headers on as FlowRecords keyed by source, destination and protocol. Each FlowRecord fills
 * its fields from the headers through HeaderField and CounterField.
 */
package fentenex.flowoid.exporter.example;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Arrays;

import fentenex.flowoid.exporter.DataField;
import fentenex.flowoid.exporter.DataRecord;
import fentenex.flowoid.exporter.Driver;
import fentenex.flowoid.exporter.ExporterService;
import fentenex.flowoid.exporter.TemplateField;
import fentenex.flowoid.exporter.TemplateField.TypeDefinition;
import fentenex.flowoid.exporter.TemplateFlowSet;
import fentenex.flowoid.exporter.TemplateRecord;

/**
 * An app's exporter: IPv4 flows keyed by source, destination and protocol, counting packets and
 * bytes.
 */
public class ExampleExporter extends ExporterService {
	public static final int TEMPLATE_ID = 256;
	public static final String INTERFACE = "wlan0";
	public static final String FILTERS = "ip";

	/**
	 * A template ID is never released, so the record is made once per process.
	 */
	private static TemplateRecord template;

	@Override
	public void onStart() {
		Driver.use(this, R.raw.driver, INTERFACE, FILTERS);
	}

	@Override
	public void onStop() {
		Log.i("EXAMPLE", "Exporter stopped");
	}

	@Override
	public void registerTemplates() throws TemplateRecord.AlreadyUsedIDException, TemplateRecord.InadequateIDException, TemplateField.InadequateLengthException {
		// The lock stops two services starting at once from both making the record, because a
		// second TemplateRecord(256) would throw AlreadyUsedIDException.
		synchronized (ExampleExporter.class) {
			if (template == null) {
				template = new TemplateRecord(TEMPLATE_ID);
				template.addTemplateField(new TemplateField(TypeDefinition.IPV4_SRC_ADDR));
				template.addTemplateField(new TemplateField(TypeDefinition.IPV4_DST_ADDR));
				template.addTemplateField(new TemplateField(TypeDefinition.PROTOCOL));
				template.addTemplateField(new TemplateField(TypeDefinition.IN_PKTS, 4));
				template.addTemplateField(new TemplateField(TypeDefinition.IN_BYTES, 4));
			}
		}
		// The template is registered on every start, while the record itself is made only once.
		registerTemplateRecord(template);
	}

	@Override
	public boolean processPacketFiltering(byte[] headers) throws TemplateFlowSet.TemplateNotFoundException {
		// The high nibble of byte 0 is the IP version, and anything other than 4 is refused by
		// returning false.
		if ((headers[0] >> 4 & 0xF) != 4)
			return false;
		processPacket(new FlowRecord(getRegistredTemplateRecord(TEMPLATE_ID)), headers);
		return true;
	}

	/**
	 * A flow of IPv4 packets, ended by a TCP header with FIN or RST set.
	 */
	public static class FlowRecord extends DataRecord {
		public FlowRecord(TemplateRecord template) {
			super(template);
			// Offsets 12, 16 and 9 of the IPv4 header hold the source address, destination address
			// and protocol. These three are keys, and the two counters are not.
			associateTemplateWithData(new HeaderField(12), true);
			associateTemplateWithData(new HeaderField(16), true);
			associateTemplateWithData(new HeaderField(9), true);
			associateTemplateWithData(new CounterField(false), false);
			associateTemplateWithData(new CounterField(true), false);
		}

		@Override
		public boolean isEnded(byte[] headers) {
			// The TCP header starts at IHL * 4 and its flags are at byte 13 of it, so for IHL 5
			// the flags are at offset 20 + 13 = 33.
			int tcpFlags = (headers[0] & 0xF) * 4 + 13;
			// Only TCP (protocol 6) can end a flow, and only on FIN (0x01) or RST (0x04).
			return headers[9] == 6 && (headers[tcpFlags] & 0x05) != 0;
		}
	}

	/**
	 * The bytes of the IPv4 header at an offset, as long as the template field.
	 */
	public static class HeaderField extends DataField {
		private final int offset;
		private byte[] value;

		public HeaderField(int offset) {
			this.offset = offset;
		}

		@Override
		public ByteBuffer getValue() {
			return ByteBuffer.wrap(value);
		}

		@Override
		public void onInit(byte[] headers) {
			// Copies as many bytes as the template field is long, for example 4 bytes from offset
			// 12 for the source address.
			value = Arrays.copyOfRange(headers, offset, offset + getTemplate().getLength());
		}

		@Override
		public void onUpdate(byte[] headers) {
		}

		@Override
		public void onExport(byte[] headers) {
		}
	}

	/**
	 * Counts the flow's packets, or its bytes from the IPv4 total length.
	 */
	public static class CounterField extends DataField {
		private final boolean countBytes;
		private int count;

		public CounterField(boolean countBytes) {
			this.countBytes = countBytes;
		}

		@Override
		public ByteBuffer getValue() {
			// The count is written as a 4-byte int at index 0, which matches the length of 4 given
			// to IN_PKTS and IN_BYTES.
			return getByteBuffer().putInt(0, count);
		}

		@Override
		public void onInit(byte[] headers) {
			// The flow's first header counts as well, so a new flow starts at 1 packet.
			count = 0;
			onUpdate(headers);
		}

		@Override
		public void onUpdate(byte[] headers) {
			// Bytes 2 and 3 are the IPv4 total length, big-endian, so 0x00 0x3C adds 60.
			count += countBytes ? (headers[2] & 0xFF) << 8 | headers[3] & 0xFF : 1;
		}

		@Override
		public void onExport(byte[] headers) {
		}
	}
}
