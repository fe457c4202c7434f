/*
 * Contract for every part of an export packet: it returns its wire bytes and its length. A
 * TemplateMismatchException reports bytes that disagree with the template.
 */
package fentenex.flowoid.exporter;

import java.util.ArrayList;

public interface Exportable {
	
	ArrayList <Byte> toBytes() throws TemplateMismatchException;
	short getTotalLength ();
	
	class TemplateMismatchException extends Exception {
		private static final long serialVersionUID = 1L;
		private final String message;
		
		public TemplateMismatchException(String message) {
			this.message = message;
		}
		
		@Override
		public String getMessage() {
			return this.message;
		}
	};
};
