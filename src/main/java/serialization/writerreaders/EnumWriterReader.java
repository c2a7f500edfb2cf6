/*
 * Writes an enum value as its ordinal in four bytes and reads it back by indexing the constants in
 * declaration order.
 */
package serialization.writerreaders;

import java.io.DataInput;
import java.io.DataOutput;

import serialization.DataSerialization;

public class EnumWriterReader extends WriterReader {
	private Object[] enumConstants;

	public EnumWriterReader(Class clss) {
		enumConstants = clss.getEnumConstants();
	}

	@Override
	public void write(DataSerialization serialization, DataOutput stream, Object object) throws Exception {
		stream.writeInt(((Enum) object).ordinal());
	}

	@Override
	public Object readInternal(DataSerialization serialization, DataInput stream, Class[] types, int typeOffset) throws Exception {
		// An ordinal outside the range throws ArrayIndexOutOfBoundsException.
		return enumConstants[stream.readInt()];
	}
}
