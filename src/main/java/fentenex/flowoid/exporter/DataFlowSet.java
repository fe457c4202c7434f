package fentenex.flowoid.exporter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class DataFlowSet implements Exportable {
	/**
	 * Flow set header is a two-byte flow set ID and a two-byte length; it is also the alignment
	 * unit for padding.
	 */
	private final short headerSize = 4;
	private ArrayList <DataRecord> dataRecords;
	private TemplateRecord recordTemplate;

	/**
	 * DataFlowSet constructor.
	 * @param recordTemplate a TemplateRecord instance
	 */
	public DataFlowSet (TemplateRecord recordTemplate) {
		this.dataRecords = new ArrayList <DataRecord> ();
		this.recordTemplate = recordTemplate;
	}
	
	/**
	 * Add a data record to the flowset.
	 * If a TemplateMismatchException is thrown, the record is not added.
	 * @param dataRecord a DataRecord instance
	 * @throws TemplateMismatchException
	 */
	public void addDataRecord (DataRecord dataRecord) throws TemplateMismatchException {
		// The flow set ID is the template ID, so every record must share this template.
		if ( !dataRecord.getTemplate().equals(recordTemplate) ) {
			throw new TemplateMismatchException(
					"You CANNOT add a record into a FlowSet if this one was not defined with the same template record that the FlowSet (here " +
					dataRecord.getTemplate().getTemplateID() +
					" instead of " + recordTemplate.getTemplateID() +
					")."
			);
		}
			
		this.dataRecords.add(dataRecord);
	}
	
	public short getFlowSetID() {
		return recordTemplate.getTemplateID();
	}
	
	public short getCount() {
		return (short) this.dataRecords.size();
	}
	
	/**
	 * Always 1 to 4 bytes. Example: two 9-byte records give 4+18=22, so 4-22%4=2 bytes of padding
	 * and a total of 24.
	 */
	private int getPaddingSize() {
		return this.headerSize-getStrictTotalLength()%this.headerSize;
	}
	
	public ArrayList <Byte> getPadding() {
		ArrayList <Byte> padding = new ArrayList <Byte> ();
		for ( int i = 0, fillSize = getPaddingSize(); i < fillSize; i++)
			padding.add((byte)0);
		return padding;
	}
	
	/**
	 * Return the length of the FlowSet without regards to the necessary padding.
	 * @return a short value
	 */
	public short getStrictTotalLength() {
		short length = 0;
		for ( DataRecord data: dataRecords )
			length += data.getTotalLength();
		return (short) (this.headerSize+length);
	}
	
	public short getTotalLength() {
		return (short) (this.getStrictTotalLength() + getPaddingSize());
	}
	
	public ArrayList <Byte> toBytes() throws TemplateMismatchException {
		ArrayList <Byte> bytes = new ArrayList <Byte> ();
		ByteBuffer headers = ByteBuffer.allocate(this.headerSize);
		headers.order(ByteOrder.BIG_ENDIAN);
		headers.putShort(getFlowSetID());
		// The length written in the header includes the padding bytes appended below.
		headers.putShort(getTotalLength());
		for ( Byte b: headers.array() )
			bytes.add(b);
		for ( DataRecord record: this.dataRecords )
			bytes.addAll(record.toBytes());
		for ( Byte b: getPadding() )
			bytes.add(b);
		return bytes;
	}

	
};
