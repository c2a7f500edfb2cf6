/*
 * Writes an ArrayList as an int size followed by each element, and reads it back using element
 * types from the field's type list.
 */
package serialization.writerreaders;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;

import serialization.DataSerialization;

public class ArrayListWriterReader extends WriterReader<ArrayList> {
	@Override
	public void write(DataSerialization serialization, DataOutput stream, ArrayList object) throws Exception {
		stream.writeInt(object.size());
		if (object.size() > 0) {
			// One writer-reader, chosen by the first element's class, serves every element.
			WriterReader writerReader = serialization.getWriterReader(object.get(0).getClass());
			for (Object o : object) {
				writerReader.write(serialization, stream, o);
			}
		}
	}

	@Override
	public ArrayList readInternal(DataSerialization serialization, DataInput stream, Class[] types, int typeOffset) throws Exception {
		int size = stream.readInt();
		ArrayList arrayList = new ArrayList(size);
		// Counts the element type, then what one element takes: every element takes the same types
		int typeCounter = serialization.getTypeCounter() + 1;
		serialization.setTypeCounter(typeCounter);
		if (size > 0) {
			// The element type is taken from types at typeOffset, and each element's own nested
			// types start right after it; types is only consulted when size is positive.
			Class memberType = types[typeOffset];
			WriterReader writerReader = serialization.getWriterReader(memberType);
			for (int i = 0; i < size; i++) {
				serialization.setTypeCounter(typeCounter);
				arrayList.add(writerReader.read(serialization, stream, types, typeOffset + 1));
			}
		}
		return arrayList;
	}
}
