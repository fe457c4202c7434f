package fentenex.flowoid.exporter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * A DataField is an Exportable corresponding to a given definition. This definition is
 * stored via a TemplateField instance and imposes a given length property. The output
 * of the toBytes() function must correspond to the TemplateField definition given, or
 * a TemplateMismatchException would be thrown when called.
 * An abstract class representing a Field whose value corresponds to a variable defined
 * through a TemplateField.
 */ 
public abstract class DataField implements Exportable {
	private TemplateField template;
	
	public short getTotalLength() {
		return getTemplate().getLength();
	}
	
	/**
	 * Rejects a value whose byte count differs from the template length, so getValue must return a
	 * buffer whose whole backing array is exactly that long.
	 */
	public ArrayList <Byte> toBytes() throws TemplateMismatchException {
		ArrayList <Byte> bytes = getArrayListValue();
		if ( bytes.size() != getTemplate().getLength() )
			throw new TemplateMismatchException("The bytes count is not in adequation with the field template.");
		return bytes;
	}

	/**
	 * Helper for subclasses: a buffer of the template length in big-endian (network) order, ready
	 * to be filled by getValue.
	 */
	public ByteBuffer getByteBuffer() {
		ByteBuffer value = ByteBuffer.allocate(getTemplate().getLength());
		value.order(ByteOrder.BIG_ENDIAN);
		return value;
	}

	public ArrayList <Byte> getArrayListValue() {
		ArrayList <Byte> bytes = new ArrayList <Byte> ();
		for ( Byte b: getValue().array() )
			bytes.add(b);
		return bytes;
	}
	
	public TemplateField getTemplate() {
		return template;
	}
	
	public void setTemplate(TemplateField template) {
		this.template = template;
	}
	
	public abstract ByteBuffer getValue();
	public abstract void onInit(byte [] headers);
	public abstract void onUpdate(byte [] headers);
	public abstract void onExport(byte [] headers);
	
};
