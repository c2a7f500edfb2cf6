/*
 * Writes a HashMap as an int size and then key and value pairs, and reads it back with key and
 * value types from the field's type list.
 */
package serialization.writerreaders;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.HashMap;

import serialization.DataSerialization;

public class HashMapWriterReader extends WriterReader<HashMap> {
	@Override
	public void write(DataSerialization serialization, DataOutput stream, HashMap object) throws Exception {
		int size = object.size();
		stream.writeInt(size);
		if (size > 0) {
			// Key and value writer-readers come from the first key's and first value's classes and
			// serve every entry.
			WriterReader keyWriterReader = serialization.getWriterReader(object.keySet().iterator().next().getClass());
			WriterReader valueWriterReader = serialization.getWriterReader(object.values().iterator().next().getClass());
			for (Object key : object.keySet()) {
				keyWriterReader.write(serialization, stream, key);
				valueWriterReader.write(serialization, stream, object.get(key));
			}
		}
	}

	@Override
	public HashMap readInternal(DataSerialization serialization, DataInput stream, Class[] types, int typeOffset) throws Exception {
		int size = stream.readInt();
		HashMap hashMap = new HashMap(size);
		// Counts the key and value types, then what one entry takes: every entry takes the same types
		int entryTypeCounter = serialization.getTypeCounter() + 2;
		serialization.setTypeCounter(entryTypeCounter);
		if (size > 0) {
			Class keyType = types[typeOffset];
			Class valueType = types[typeOffset + 1];
			WriterReader keyWriterReader = serialization.getWriterReader(keyType);
			WriterReader valueWriterReader = serialization.getWriterReader(valueType);
			for (int i = 0; i < size; i++) {
				serialization.setTypeCounter(entryTypeCounter);
				Object key = keyWriterReader.read(serialization, stream, types, typeOffset + 2);
				int keyTypes = serialization.getTypeCounter() - entryTypeCounter;
				Object value = valueWriterReader.read(serialization, stream, types, typeOffset + 2 + keyTypes);
				hashMap.put(key, value);
			}
		}
		return hashMap;
	}
}
