/*
 * Checks data records built from fixed byte values: their IDs, their bytes against a template, and
 * how a data flowset groups and pads them. Value and Record let a test set each field's bytes
 * directly, with no headers involved, and template builds a numbered template from field types.
 * Each test uses its own template ID, because an ID can be taken only once per process, as
 * TemplateTest shows.
 */
package fentenex.flowoid.exporter;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.util.List;

import fentenex.flowoid.exporter.Exportable.TemplateMismatchException;
import fentenex.flowoid.exporter.TemplateField.TypeDefinition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

public class DataRecordTest {
	/**
	 * A field holding the bytes it is given.
	 */
	static class Value extends DataField {
		private final byte[] value;

		/**
		 * Each int is cut to its low 8 bits, so Value(0, 80) is the two bytes 0x00 0x50.
		 */
		Value(int... value) {
			this.value = new byte[value.length];
			for (int i = 0; i < value.length; i++)
				this.value[i] = (byte) value[i];
		}

		@Override
		public ByteBuffer getValue() {
			return ByteBuffer.wrap(value);
		}

		@Override
		public void onInit(byte[] headers) {
		}

		@Override
		public void onUpdate(byte[] headers) {
		}

		@Override
		public void onExport(byte[] headers) {
		}
	}

	/**
	 * A record whose fields are all key fields.
	 */
	static class Record extends DataRecord {
		/**
		 * Every field is bound as a key, in argument order, and toBytes in the tests below emits
		 * the values in that same order.
		 */
		Record(TemplateRecord template, DataField... keys) {
			super(template);
			for (DataField key : keys)
				associateTemplateWithData(key, true);
		}

		/**
		 * A record that never ends, so nothing here depends on header contents.
		 */
		@Override
		public boolean isEnded(byte[] headers) {
			return false;
		}
	}

	static TemplateRecord template(int id, TypeDefinition... types) throws Exception {
		TemplateRecord template = new TemplateRecord(id);
		for (TypeDefinition type : types)
			template.addTemplateField(new TemplateField(type));
		return template;
	}

	@Test
	public void recordIdsFollowSaltAndKeyValues() throws Exception {
		TemplateRecord template = template(1100, TypeDefinition.PROTOCOL, TypeDefinition.L4_SRC_PORT);
		Object id = new Record(template, new Value(6), new Value(0, 80)).getRecordID(1100);

		assertEquals(id, new Record(template, new Value(6), new Value(0, 80)).getRecordID(1100));
		assertEquals(id.hashCode(), new Record(template, new Value(6), new Value(0, 80)).getRecordID(1100).hashCode());
		// Only the port's second byte changes, 80 to 81, and that alone gives a different ID.
		assertNotEquals(id, new Record(template, new Value(6), new Value(0, 81)).getRecordID(1100));
		assertNotEquals(id, new Record(template, new Value(6), new Value(0, 80)).getRecordID(1101));
	}

	@Test
	public void incompleteRecordsAndWrongLengthValuesAreRefused() throws Exception {
		TemplateRecord template = template(1110, TypeDefinition.PROTOCOL, TypeDefinition.L4_SRC_PORT);

		// PROTOCOL takes one byte and L4_SRC_PORT two, so the record is three bytes in template
		// order. A record with a field missing, or with a one-byte port, is refused.
		assertEquals(List.of((byte) 6, (byte) 0, (byte) 80), new Record(template, new Value(6), new Value(0, 80)).toBytes());
		assertThrows(TemplateMismatchException.class, () -> new Record(template, new Value(6)).toBytes());
		assertThrows(TemplateMismatchException.class, () -> new Record(template, new Value(6), new Value(80)).toBytes());
	}

	@Test
	public void dataFlowSetsTakeOneTemplateAndPadToFourBytes() throws Exception {
		TemplateRecord template = template(1120, TypeDefinition.IPV4_SRC_ADDR, TypeDefinition.IPV4_DST_ADDR, TypeDefinition.PROTOCOL);
		TemplateRecord other = template(1121, TypeDefinition.PROTOCOL);
		DataFlowSet flowSet = new DataFlowSet(template);
		flowSet.addDataRecord(new Record(template, new Value(10, 0, 0, 1), new Value(10, 0, 0, 2), new Value(6)));
		flowSet.addDataRecord(new Record(template, new Value(10, 0, 0, 3), new Value(10, 0, 0, 4), new Value(17)));

		// A record built on another template is refused, and the two records already added stay as
		// they were.
		assertThrows(TemplateMismatchException.class, () -> flowSet.addDataRecord(new Record(other, new Value(6))));
		List<Byte> bytes = flowSet.toBytes();
		// Each record is 4 + 4 + 1 = 9 bytes, so two make 18. The 4-byte flowset header brings
		// that to 22, and padding raises it to 24, the next multiple of 4.
		assertEquals(24, flowSet.getTotalLength());
		assertEquals(24, bytes.size());
		// The flowset header holds template ID 1120 (0x0460) and the padded length 24, and the
		// last two bytes are the zero padding.
		assertEquals(TemplateTest.bytes(0x04, 0x60, 0, 24), bytes.subList(0, 4));
		assertEquals(TemplateTest.bytes(0, 0), bytes.subList(22, 24));
	}
}
