/*
 * Describes one template as a template ID plus an ordered list of fields. It serializes as a
 * four-byte big-endian header (template ID, field count) followed by each field's bytes. The
 * constructor checks the ID against a class-wide list of taken IDs and against the range 256 to
 * 65535. Fields are appended afterwards and keep their insertion order for lookup, length and
 * output.
 */
package fentenex.flowoid.exporter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class TemplateRecord implements Exportable{

	public static class AlreadyUsedIDException extends Exception {

		private static final long serialVersionUID = 1L;

		public String getMessage() {
	         return "You CANNOT redefine a template.";
	      }    
	}
	
	public static class InadequateIDException extends Exception {

		private static final long serialVersionUID = 1L;

		public String getMessage() {
	         return "Template IDs of Data FlowSets MUST be numbered from 256 to 65535.";
	      }    
	}
	
	private final short headerSize = 4;
	
	/**
	 * Shared by all instances. An ID is added only on successful construction, and no code in this
	 * class removes it, so it stays reserved for every later record.
	 */
	private static ArrayList<Short> templatesIDs = new ArrayList<Short>();
	
	private short templateID;
	
	private ArrayList<TemplateField> templateFields = new ArrayList<TemplateField>();
	
	/**
	 * A rejected ID leaves the registry unchanged.
	 */
	public TemplateRecord(int templateID) throws AlreadyUsedIDException, InadequateIDException{
		
		// IDs are stored as Short, so the lookup must use a Short too
		if(templatesIDs.contains((short)templateID)){
			throw new AlreadyUsedIDException();
		}
		else if(templateID < 256 || templateID > 65535){
			throw new InadequateIDException();
		}
		else{
			// IDs above 32767 pass the range check and then become negative shorts. For example,
			// 65535 is stored as -1 but still writes the bytes FF FF.
			this.templateID = (short)templateID;
			
			TemplateRecord.templatesIDs.add(this.templateID); // registering it!
		}
	}
	
	
	public void addTemplateField(TemplateField templateField){
		this.templateFields.add(templateField);
	}


	public short getTotalLength() {
		short length = 0;
		for(TemplateField tf: templateFields){
			// Adds the 4-byte header to the sum of field lengths. For example, three fields of 4
			// bytes give 16.
			length += tf.getTotalLength();
		}
		return (short)(headerSize+length);
	}

	
	public short getCount() {
		return (short)templateFields.size();
	}

	
	public short getTemplateID() {
		return templateID;
	}
	
	public TemplateField getNthTemplateField(int nth){
		// The index follows insertion order, and an out-of-range nth throws
		// IndexOutOfBoundsException.
		return templateFields.get(nth);
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) return true;
		if (!(other instanceof TemplateRecord)){ 
		         return false; 
		} 
		TemplateRecord otherRecord = (TemplateRecord) other; 
		
		// Records are equal when their template IDs match; their fields are not compared.
		if(this.templateID == otherRecord.getTemplateID()){
			return true;
		}
		
		return false;
	}

	public ArrayList<Byte> toBytes() {
		ArrayList<Byte> bytes = new ArrayList<Byte>();

		ByteBuffer headers = ByteBuffer.allocate(headerSize);
		headers.order(ByteOrder.BIG_ENDIAN);
		headers.putShort(getTemplateID());
		// The second header short is the number of fields, not a byte length.
		headers.putShort(getCount());

		for(byte b: headers.array()){
			bytes.add(b);
		}

		for(TemplateField tf: templateFields){
			bytes.addAll(tf.toBytes());
		}

		return bytes;
	}
}
