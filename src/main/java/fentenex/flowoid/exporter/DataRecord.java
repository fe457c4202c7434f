package fentenex.flowoid.exporter;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;

public abstract class DataRecord implements Exportable {
	private ArrayList <DataField> dataFields;
	private TemplateRecord template;
	private ArrayList <DataField> netFlowKeyPartFields;
	private Date expirationTime;
	private boolean endFlag;
	private byte [] lastHeaders;

	/**
	 * Constructor of the DataRecord.
	 * @param template a TemplateRecord instance from which the DataRecord
	 * would be an implementation.
	 */
	public DataRecord (TemplateRecord template) {
		this.template = template;
		// Expires the configured timeout in seconds after creation; forceExpiration resets it
		// relative to now.
		this.expirationTime = new Date(
			(new Date()).getTime()+ExporterService.getPrefNetflowTimeout()*1000
		);
		
		// instantiating the array lists
		this.dataFields = new ArrayList <DataField> ();
		this.netFlowKeyPartFields = new ArrayList <DataField> ();
		// Preallocated so exportFields has an array to pass before setLastHeaders is first called.
		this.lastHeaders = new byte [ExporterService.getPrefMaxHeadersSize()];
		this.endFlag = false;
	}
	
	/**
	 * Associate a given template field template to the current field.
	 * The choice is done following the order in which it is called.
	 * It's important to also tell if these fields are part of the NetFlow Key.
	 * @param dataField a descendant of the DataField abstract class.
	 * @param netFlowKeyPart a boolean telling if the dataField is part of the netflow key
	 */
	public void associateTemplateWithData (DataField dataField, boolean netFlowKeyPart) {
		// getting the template
		TemplateField templateField=template.getNthTemplateField(dataFields.size());
		
		// associating the templateField to the dataField throught the dataField
		dataField.setTemplate(templateField);
		
		// also assigning the data to the list
		dataFields.add(dataField);
		
		// if the DataField is part of the NetFlow key we have to
		// "register" it
		if ( netFlowKeyPart )
			netFlowKeyPartFields.add(dataField);
	}
	
	public ArrayList <DataField> getDataFields() {
		return this.dataFields;
	}
	
	public Date getExpirationTime() {
		return this.expirationTime;
	}
	
	public void forceExpiration(int time) {
		this.expirationTime = new Date((new Date()).getTime()+time*1000);
	}
	
	
	/**
	 * Call the onInit function of the field which are part of the DataRecord
	 * identity.
	 * @param headers the headers of the current packet.
	 */
	public void initNetFlowKeyPartFields(byte [] headers) {
		for ( DataField field: netFlowKeyPartFields ) {
			field.onInit(headers);
		}
	}
	
	/**
	 * Key fields are also held in dataFields, so they are skipped here to avoid a second onInit.
	 */
	public void initNoNetFlowKeyPartFields(byte [] headers) {
		for ( DataField field: dataFields ) {
			if ( !netFlowKeyPartFields.contains(field) )
				field.onInit(headers);
		}
	}
	
	/**
	 * Call the onUpdate function for each dataFields that are part
	 * of the record.
	 * @param headers byte array containing the packet's headers.
	 */
	public void updateFields(byte [] headers) {
		for ( DataField field: dataFields ) {
			field.onUpdate(headers);
		}
	}
	
	/**
	 * Call the onExport function for each dataFields that are part of
	 * the record, using the last headers stored through setLastHeaders.
	 */
	public void exportFields() {
		for ( DataField field: dataFields ) {
			field.onExport(this.lastHeaders);
		}
	}
	

	public TemplateRecord getTemplate() {
		return template;
	}
	
	/**
	 * Get the identity of the DataRecord in the form of a list of bytes
	 * composed of a salt and the identities of the different
	 * data fields which are part of the DataRecord identity.
	 * @param salt an int value taken as salt to compute the recordID
	 * @return an ArrayList object containing the different bytes
	 */
	public Object getRecordID(int salt) {
		// starting with the prefixing string
		ArrayList <Byte> id = new ArrayList <Byte> ();
		// The salt goes in as its decimal text, e.g. 17 adds the two bytes of "17", then each key
		// field adds its bytes 0 to limit-1.
		for ( Byte b: String.valueOf(salt).getBytes() )
			id.add(b);
		for ( DataField keyPart: netFlowKeyPartFields ) {
			ByteBuffer value = keyPart.getValue();
			int limit = value.limit();
			// Absolute get leaves the buffer position untouched.
			for ( int i = 0; i < limit; i++ )
				id.add(keyPart.getValue().get(i));
		}
		
		// Returned as a list so two records with the same salt and key values compare equal and
		// hash alike.
		return id;
	}
	
	public void flagAsEnded() {
		this.endFlag = true;
	}
	
	public boolean isFlaggedEnded() {
		return this.endFlag;
	}
	
	public void setLastHeaders(byte [] headers) {
		// Copied so later writes to the caller's packet buffer do not change the stored headers.
		this.lastHeaders = headers.clone();
	}
	
	public byte [] getLastHeaders() {
		return this.lastHeaders;
	}
	
	public ArrayList <Byte> toBytes() throws TemplateMismatchException {
		ArrayList <Byte> bytes = new ArrayList <Byte> ();
		// Every template field must have been associated before export.
		if ( dataFields.size() != template.getCount() ) {
			throw new TemplateMismatchException(
					"Not enough fields to fulfill the record template needs."
			);
		}

		for ( DataField field: dataFields ) {
			bytes.addAll(field.toBytes());
		}
		
		return bytes;
	}
	
	public short getTotalLength() {
		short length = 0;
		for ( DataField field: dataFields )
			length += field.getTotalLength();

		return length;
	}
	
	/**
	 * Implemented by subclasses to tell whether the given packet ends the flow.
	 */
	public abstract boolean isEnded(byte [] headers);
};
