/*
 * Tests for DataSerialization that write objects through a DataOutputStream into a byte array and
 * read them back from a DataInputStream over those bytes. The helpers write, in and roundTrip
 * chain these steps, and roundTrip uses one instance, built with a false flag, for both the write
 * and the read. The cases cover primitives, boxed values, enums and arrays, null chains, subclass
 * fields, nested containers described by @Types, a custom WriterReader, the flag-driven warning,
 * truncated input, and a class without a no-argument constructor, which runs in a child JVM.
 */
package serialization;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Scanner;

import org.junit.Test;

import serialization.annotations.CanBeDifferentType;
import serialization.annotations.CanBeNull;
import serialization.annotations.Types;
import serialization.writerreaders.WriterReader;

public class DataSerializationTest {
	enum Color { RED, GREEN }

	static class Point {
		int x, y;
	}

	static class AllTypes {
		boolean z; byte b; char c; short s; int i; long l; float f; double d;
		Integer boxed; String text; Color color; int[] ints; String[] strings; Point point;
	}

	static class Node {
		int v;
		@CanBeNull Node next;
	}

	static class Animal {
		String name;
	}

	static class Dog extends Animal {
		int legs;
	}

	static class Zoo {
		@CanBeDifferentType Animal pet;
	}

	static class Inner {
		/**
		 * The generic types are listed in order, key type first and value type second.
		 */
		@Types(getTypes = {String.class, Integer.class})
		HashMap<String, Integer> m = new HashMap<>();
	}

	static class ContainerKeys {
		/**
		 * Nested generics are listed depth first: ArrayList and String make the key, and ArrayList
		 * and Integer make the value.
		 */
		@Types(getTypes = {ArrayList.class, ArrayList.class, String.class, Integer.class})
		HashMap<ArrayList<String>, ArrayList<Integer>> lists = new HashMap<>();
		@Types(getTypes = {ArrayList.class, ArrayList.class, ArrayList.class, String.class, Integer.class})
		HashMap<ArrayList<ArrayList<String>>, ArrayList<Integer>> nested = new HashMap<>();
		@Types(getTypes = {Inner.class, ArrayList.class, Integer.class})
		HashMap<Inner, ArrayList<Integer>> inners = new HashMap<>();
	}

	static class Outer {
		@Types(getTypes = {Inner.class})
		ArrayList<Inner> list = new ArrayList<>();
	}

	static class Kept implements ProguardKeeping {
		int v;
	}

	static class Celsius {
		final double degrees;
		Celsius(double degrees) { this.degrees = degrees; }
	}

	static class Weather {
		Celsius temperature;
	}

	static class Containers {
		@Types(getTypes = {String.class, ArrayList.class, Integer.class})
		HashMap<String, ArrayList<Integer>> lists = new HashMap<>();
		@Types(getTypes = {ArrayList.class, String.class})
		ArrayList<ArrayList<String>> nested = new ArrayList<>();
	}

	@SafeVarargs
	private static <T> ArrayList<T> list(T... items) {
		return new ArrayList<>(Arrays.asList(items));
	}

	private static byte[] write(DataSerialization serialization, Object object) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		serialization.write(new DataOutputStream(bytes), object);
		return bytes.toByteArray();
	}

	private static DataInputStream in(byte[] bytes) {
		return new DataInputStream(new ByteArrayInputStream(bytes));
	}

	/**
	 * The same instance writes and then reads, so the read must consume exactly the bytes this
	 * write produced.
	 */
	private static <T> T roundTrip(Object object, Class<T> clss) {
		DataSerialization serialization = new DataSerialization(false);
		return serialization.read(in(write(serialization, object)), clss);
	}

	/**
	 * Restores System.err in finally, so later tests print normally even when the runnable fails
	 * an assertion; autoflush is on so every line reaches the buffer.
	 */
	private static String captureErr(Runnable runnable) {
		PrintStream err = System.err;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setErr(new PrintStream(bytes, true));
		try {
			runnable.run();
		} finally {
			System.setErr(err);
		}
		return bytes.toString();
	}

	@Test
	public void comparisonProgramPrintsTimesAndSizes() {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			tests.Test.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String printed = bytes.toString();
		// Times vary from run to run and are matched only as digits, but the DataSerialization
		// byte count must be exactly 1700000.
		assertTrue(printed, printed.matches("(?s)DataSerialization writing time: \\d+, bytes: 1700000\\s+"
				+ "DataSerialization reading time: \\d+\\s+ObjectOutputStream writing time: \\d+, bytes: \\d+\\s+"
				+ "ObjectOutputStream reading time: \\d+\\s*"));
	}

	@Test
	public void classWithEveryFieldTypeRoundTrips() {
		AllTypes all = new AllTypes();
		// Values fall outside the next smaller type's range (300 does not fit a byte, -70000 does
		// not fit a short, 1L << 40 does not fit an int), and several are negative, so both width
		// and sign must survive.
		all.z = true; all.b = -5; all.c = 'q'; all.s = 300; all.i = -70000; all.l = 1L << 40; all.f = 1.5f; all.d = -2.25;
		all.boxed = 42; all.text = "text"; all.color = Color.GREEN;
		all.ints = new int[] {1, 2, 3}; all.strings = new String[] {"a", "b"};
		all.point = new Point();
		all.point.x = 7; all.point.y = 8;

		AllTypes read = roundTrip(all, AllTypes.class);
		// The casts make -5 and 300 box as Byte and Short, as the read fields do; a plain -5 would
		// box as Integer, and the lists would then differ.
		assertEquals(Arrays.asList(true, (byte) -5, 'q', (short) 300, -70000, 1L << 40, 1.5f, -2.25, 42, "text", Color.GREEN),
				Arrays.asList(read.z, read.b, read.c, read.s, read.i, read.l, read.f, read.d, read.boxed, read.text, read.color));
		assertArrayEquals(all.ints, read.ints);
		assertArrayEquals(all.strings, read.strings);
		assertEquals(7, read.point.x);
		assertEquals(8, read.point.y);
	}

	/** Writes a class without a no-argument constructor, for the test below. */
	public static void main(String[] args) {
		write(new DataSerialization(false), new Celsius(1));
	}

	@Test
	public void classWithoutNoArgConstructorEndsTheProcessWithAFailure() throws Exception {
		// A separate JVM is used because this failure ends the process with exit code 1, which
		// would also end the test runner.
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), DataSerializationTest.class.getName()).start();
		// The \A delimiter makes the whole error stream a single token, and it is read before
		// waitFor so the child cannot block on a full pipe.
		String err = new Scanner(process.getErrorStream()).useDelimiter("\\A").next();
		assertTrue(err, err.contains("NoSuchMethodException: serialization.DataSerializationTest$Celsius.<init>()"));
		assertEquals(1, process.waitFor());
	}

	@Test
	public void topLevelValuesAndReusedWriterReader() {
		DataSerialization serialization = new DataSerialization(false);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The WriterReader is looked up once and passed to every write, and the reads below pass
		// the same one back.
		WriterReader pointWriterReader = serialization.getWriterReader(Point.class);
		for (int i = 0; i < 3; i++) {
			Point point = new Point();
			point.x = i;
			serialization.write(out, point, pointWriterReader);
		}
		serialization.write(out, "top");
		serialization.write(out, 12);
		serialization.write(out, list("u", "v"));

		DataInputStream in = in(bytes.toByteArray());
		for (int i = 0; i < 3; i++) {
			assertEquals(i, serialization.read(in, Point.class, pointWriterReader).x);
		}
		assertEquals("top", serialization.read(in, String.class));
		// 12 was written as an Integer, and reading with int.class gives back an Integer.
		assertEquals(Integer.valueOf(12), serialization.read(in, int.class));
		// With offset 1 the element type is String; the Integer at index 0 is passed over.
		assertEquals(Arrays.asList("u", "v"), serialization.read(in, ArrayList.class,
				new Class[] {Integer.class, String.class}, 1, serialization.getWriterReader(ArrayList.class)));
	}

	@Test
	public void callersWriterReaderServesItsClassInFields() {
		DataSerialization serialization = new DataSerialization(false);
		// Registering a WriterReader for Celsius lets its fields be read through its one-argument
		// constructor, so no no-argument constructor is needed.
		serialization.setWriterReader(Celsius.class, new WriterReader<Celsius>() {
			@Override
			public void write(DataSerialization serialization, DataOutput stream, Celsius object) throws Exception {
				stream.writeDouble(object.degrees);
			}

			@Override
			public Celsius readInternal(DataSerialization serialization, DataInput stream, Class[] types, int typeOffset) throws Exception {
				return new Celsius(stream.readDouble());
			}
		});
		Weather weather = new Weather();
		weather.temperature = new Celsius(21.5);
		byte[] bytes = write(serialization, weather);
		// Eight bytes are exactly the one writeDouble, so Weather adds nothing around its only
		// field.
		assertEquals(8, bytes.length);
		assertEquals(21.5, serialization.read(in(bytes), Weather.class).temperature.degrees, 0);
	}

	@Test
	public void canBeNullFieldOfOwnTypeKeepsChainAndNull() {
		Node first = null;
		// Prepending from 3 down to 1 builds the chain 1 -> 2 -> 3, with next on the last node
		// left null.
		for (int v = 3; v >= 1; v--) {
			Node node = new Node();
			node.v = v;
			node.next = first;
			first = node;
		}
		Node read = roundTrip(first, Node.class);
		// After node 3, read moves on to its next, which must have come back as null.
		for (int v = 1; v <= 3; v++, read = read.next) {
			assertEquals(v, read.v);
		}
		assertNull(read);
	}

	@Test
	public void differentTypeFieldKeepsItsClass() {
		Zoo zoo = new Zoo();
		Dog dog = new Dog();
		dog.name = "rex";
		dog.legs = 3;
		zoo.pet = dog;
		// Reading back a Dog through a field declared Animal shows the stream records the runtime
		// class.
		Dog readDog = (Dog) roundTrip(zoo, Zoo.class).pet;
		assertEquals("rex", readDog.name);
		assertEquals(3, readDog.legs);

		// A plain Animal must also come back as exactly Animal, not as the subclass from the
		// earlier case.
		zoo.pet = new Animal();
		zoo.pet.name = "cat";
		Animal readAnimal = roundTrip(zoo, Zoo.class).pet;
		assertEquals(Animal.class, readAnimal.getClass());
		assertEquals("cat", readAnimal.name);
	}

	@Test
	public void nestedContainersRoundTrip() {
		Containers containers = new Containers();
		containers.lists.put("a", list(1, 2));
		containers.lists.put("b", list(3));
		containers.nested.add(list("x"));
		containers.nested.add(list("y", "z"));

		Containers read = roundTrip(containers, Containers.class);
		assertEquals(containers.lists, read.lists);
		assertEquals(containers.nested, read.nested);
	}

	@Test
	public void classesWithTypedFieldsInsideContainers() {
		Outer outer = new Outer();
		for (int i = 0; i < 2; i++) {
			Inner inner = new Inner();
			inner.m.put("k" + i, i);
			outer.list.add(inner);
		}
		Outer read = roundTrip(outer, Outer.class);
		assertEquals(2, read.list.size());
		for (int i = 0; i < 2; i++) {
			assertEquals(outer.list.get(i).m, read.list.get(i).m);
		}
	}

	@Test
	public void warnsOnlyForClassesWithoutProguardKeeping() {
		String err = captureErr(() -> {
			// The true flag turns on the check that prints a warning for classes that do not
			// implement ProguardKeeping.
			DataSerialization serialization = new DataSerialization(true);
			write(serialization, new Point());
			write(serialization, new Kept());
		});
		assertTrue(err, err.contains("WARNING! serialization.DataSerializationTest.Point does not implement ProguardKeeping!"));
		assertFalse(err, err.contains("Kept"));
	}

	@Test
	public void truncatedStreamReadsAsNull() {
		DataSerialization serialization = new DataSerialization(false);
		byte[] bytes = write(serialization, new Point());
		// Only the first 6 bytes are kept, so reading runs out of input; read returns null and
		// reports the EOFException on System.err instead of throwing.
		String err = captureErr(() -> assertNull(serialization.read(in(Arrays.copyOf(bytes, 6)), Point.class)));
		assertTrue(err, err.contains("java.io.EOFException"));
	}

	@Test
	public void mapsWhoseKeysAreContainersReadValuesWithTheirOwnTypes() {
		ContainerKeys keys = new ContainerKeys();
		keys.lists.put(list("k1"), list(1, 2));
		keys.lists.put(list("k2", "k3"), list(3));
		keys.nested.put(list(list("a"), list("b", "c")), list(4, 5));
		Inner inner = new Inner();
		inner.m.put("i", 6);
		keys.inners.put(inner, list(7, 8));

		ContainerKeys read = roundTrip(keys, ContainerKeys.class);
		assertEquals(keys.lists, read.lists);
		assertEquals(keys.nested, read.nested);
		// Inner does not override equals or hashCode, so the original inner cannot find the read
		// entry; the key is taken from keySet instead.
		Inner readInner = read.inners.keySet().iterator().next();
		assertEquals(inner.m, readInner.m);
		// This lookup works because readInner is the very object stored as the key.
		assertEquals(list(7, 8), read.inners.get(readInner));
	}
}
