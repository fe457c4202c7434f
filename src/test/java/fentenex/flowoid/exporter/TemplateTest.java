/*
 * Checks the template side of the format: field length rules, template ID rules, registering
 * templates in a flowset, and the bytes produced by a field, a template record and a template
 * flowset. bytes turns ints into byte lists, keeping each value's low 8 bits.
 */
package fentenex.flowoid.exporter;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import fentenex.flowoid.exporter.TemplateField.TypeDefinition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

public class TemplateTest {
	static List<Byte> bytes(int... values) {
		List<Byte> bytes = new ArrayList<Byte>();
		for (int value : values)
			bytes.add((byte) value);
		return bytes;
	}

	@Test
	public void lengthAndIdRules() throws Exception {
		assertEquals(1, new TemplateField(TypeDefinition.PROTOCOL).getLength());
		assertEquals(8, new TemplateField(TypeDefinition.IN_BYTES, 8).getLength());
		// IN_BYTES has no default length and PROTOCOL has a fixed one, so IN_BYTES without a
		// length is refused and PROTOCOL with a given length is refused.
		assertThrows(TemplateField.InadequateLengthException.class, () -> new TemplateField(TypeDefinition.IN_BYTES));
		assertThrows(TemplateField.InadequateLengthException.class, () -> new TemplateField(TypeDefinition.PROTOCOL, 1));

		// Valid IDs run from 256 to 65535. getTemplateID returns the ID as a signed 16-bit value,
		// so 65535 reads back as -1.
		assertThrows(TemplateRecord.InadequateIDException.class, () -> new TemplateRecord(255));
		assertThrows(TemplateRecord.InadequateIDException.class, () -> new TemplateRecord(65536));
		assertEquals(-1, new TemplateRecord(65535).getTemplateID());
		new TemplateRecord(1000);
		// An ID can be taken only once per process, so every test uses IDs of its own.
		assertThrows(TemplateRecord.AlreadyUsedIDException.class, () -> new TemplateRecord(1000));

		TemplateFlowSet flowSet = new TemplateFlowSet();
		flowSet.registerTemplateRecord(1001, new TemplateRecord(1001));
		assertEquals(1001, flowSet.getRegistredTemplateRecord(1001).getTemplateID());
		assertThrows(TemplateFlowSet.TemplateNotFoundException.class, () -> flowSet.getRegistredTemplateRecord(1002));
	}

	@Test
	public void templateBytes() throws Exception {
		TemplateRecord record = new TemplateRecord(1010);
		record.addTemplateField(new TemplateField(TypeDefinition.IPV4_SRC_ADDR));
		record.addTemplateField(new TemplateField(TypeDefinition.IN_BYTES, 8));
		TemplateFlowSet flowSet = new TemplateFlowSet();
		flowSet.registerTemplateRecord(1010, record);

		assertEquals(bytes(0, 8, 0, 4), new TemplateField(TypeDefinition.IPV4_SRC_ADDR).toBytes());
		// The record bytes are ID 1010 (0x03F2), field count 2, then each field's type and length:
		// (8, 4) and (1, 8).
		assertEquals(bytes(0x03, 0xF2, 0, 2, 0, 8, 0, 4, 0, 1, 0, 8), record.toBytes());
		// The flowset adds ID 0 and its length 16, which is the 4-byte header plus the 12-byte
		// record.
		assertEquals(bytes(0, 0, 0, 16, 0x03, 0xF2, 0, 2, 0, 8, 0, 4, 0, 1, 0, 8), flowSet.toBytes());
		assertEquals(16, flowSet.getTotalLength());
	}
}
