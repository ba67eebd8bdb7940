// Builds src/main/assets/SQL.bin (ScriptDatabase's format) from the text tables in tools/sql/.
// Run from the repo root: java tools/BuildSql.java
//
// Source format: one UTF-8 file per table, tab-separated. The first non-comment line names the
// columns as name:type or name:type:refTable; every other line is one row, in order from row 1.
// Lines starting with '#' and blank lines are skipped. Numbers may be decimal or 0x hex. A type-1
// cell is the text of column 0 of a row of the referenced table (or a row number). Row 0, the
// header row, is written by the tool: column names for strings, 0 for numbers.
import java.io.*;
import java.nio.charset.Charset;
import java.nio.file.*;
import java.util.*;

public class BuildSql {
	/**
	 * Tables are read and written in this order, and a column can only reference a table listed
	 * before its own, so the position here is the table index stored in the file.
	 */
	static final String[] TABLES = { "themes", "words", "names", "items" };
	/**
	 * Byte width of each numeric column type, indexed by type; entry 0 is never read because
	 * type-0 strings carry their own length byte.
	 */
	static final int[] SIZES = { -1, 2, 1, 1, 1, 2, 2, 2, 4, 4, 4 };
	static final Charset CP = Charset.forName("Cp1251");

	static class Table {
		String name;
		String[] cols;
		int[] types, refs;
		List<String[]> rows = new ArrayList<>();
	}

	public static void main(String[] args) throws Exception {
		List<Table> tables = new ArrayList<>();
		for (String t : TABLES)
			tables.add(read(t, tables));
		// Runs before anything is written, so a rule failure leaves the existing SQL.bin
		// untouched.
		check(tables);
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bout);
		// The table count takes a single byte, followed by each table in TABLES order.
		out.writeByte(tables.size());
		for (Table t : tables)
			write(t, tables, out);
		Path file = Paths.get("src/main/assets/SQL.bin");
		Files.createDirectories(file.getParent());
		Files.write(file, bout.toByteArray());
		// Reads the bytes back from disk rather than from the buffer, so it checks what was
		// actually written.
		verify(Files.readAllBytes(file));
	}

	static Table read(String name, List<Table> done) throws IOException {
		Table t = new Table();
		t.name = name;
		for (String line : Files.readAllLines(Paths.get("tools/sql/" + name + ".txt"))) {
			if (line.isBlank() || line.startsWith("#"))
				continue;
			// The -1 limit keeps trailing empty fields, so a row ending in a tab counts one field
			// more and fails the field-count check.
			String[] f = line.split("\t", -1);
			if (t.cols == null) {
				t.cols = new String[f.length];
				t.types = new int[f.length];
				t.refs = new int[f.length];
				for (int j = 0; j < f.length; j++) {
					String[] p = f[j].split(":");
					t.cols[j] = p[0];
					t.types[j] = Integer.parseInt(p[1]);
					// Resolves the reference against the tables already read; columns without a
					// reference store 0.
					t.refs[j] = p.length > 2 ? indexOf(done, p[2]) : 0;
				}
			} else if (f.length != t.cols.length)
				throw new IOException(name + ": wrong field count in: " + line);
			else
				t.rows.add(f);
		}
		return t;
	}

	static int indexOf(List<Table> tables, String name) {
		for (int i = 0; i < tables.size(); i++)
			if (tables.get(i).name.equals(name))
				return i;
		throw new IllegalArgumentException("unknown table " + name);
	}

	static void write(Table t, List<Table> tables, DataOutputStream out) throws IOException {
		byte[][] cols = new byte[t.cols.length][];
		for (int j = 0; j < t.cols.length; j++) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(b);
			// The loop runs from i = 0 to rows.size(), so a table with n data rows writes n + 1
			// cells per column, with the header cell first.
			for (int i = 0; i <= t.rows.size(); i++) {
				String v = i == 0 ? null : t.rows.get(i - 1)[j];
				int type = t.types[j];
				if (type == 0) {
					byte[] s = (i == 0 ? t.cols[j] : v).getBytes(CP);
					// The length must fit one byte that readers treat as signed, so 1 to 127
					// encoded bytes are allowed; row 0 checks the column name itself.
					if (s.length < 1 || s.length > 127)
						throw new IOException(t.name + ": bad string length: " + v);
					d.writeByte(s.length);
					d.write(s);
				} else {
					// Long.decode accepts both "12" and "0x0C", and intValue keeps the low 32
					// bits. For example, "0xFF" gives 255, and writeByte then writes the single
					// byte 0xFF.
					int n = i == 0 ? 0 : type == 1 ? rowOf(tables.get(t.refs[j]), v) : Long.decode(v).intValue();
					if (SIZES[type] == 1)
						d.writeByte(n);
					else if (SIZES[type] == 2)
						d.writeShort(n);
					else
						d.writeInt(n);
				}
			}
			cols[j] = b.toByteArray();
		}
		byte[] name = t.name.getBytes(CP);
		out.writeByte(name.length);
		out.write(name);
		out.writeByte(t.cols.length);
		out.writeShort(t.rows.size() + 1);
		// End offsets are cumulative within the table's data block. For example, columns of 5 and
		// 8 bytes get ends 5 and 13, and the column data follows in the same order.
		int end = 0;
		for (int j = 0; j < t.cols.length; j++) {
			byte[] c = t.cols[j].getBytes(CP);
			out.writeByte(c.length);
			out.write(c);
			out.writeByte(t.types[j]);
			out.writeByte(t.refs[j]);
			end += cols[j].length;
			out.writeInt(end);
		}
		for (byte[] c : cols)
			out.write(c);
	}

	static int rowOf(Table ref, String v) {
		// All-digit text is taken as the row number itself.
		if (v.matches("\\d+"))
			return Integer.parseInt(v);
		for (int i = 0; i < ref.rows.size(); i++)
			if (ref.rows.get(i)[0].equals(v))
				return i + 1;
		throw new IllegalArgumentException("no row '" + v + "' in " + ref.name);
	}

	// The rules the game relies on.
	static void check(List<Table> tables) {
		// Applies to words (table 1 by TABLES order). Column 0 must be 4 to 12 characters from
		// that code-point range, and column 2 must be an integer from 1 to 9.
		for (String[] r : tables.get(1).rows)
			if (!r[0].matches("[\u0410-\u042F]{4,12}") || Integer.parseInt(r[2]) < 1 || Integer.parseInt(r[2]) > 9)
				throw new IllegalArgumentException("bad word row: " + String.join(" ", r));
		for (String[] r : tables.get(2).rows)
			if (!r[2].equals("\u043C") && !r[2].equals("\u0436"))
				throw new IllegalArgumentException("bad sex: " + String.join(" ", r));
		List<String[]> items = tables.get(3).rows;
		if (items.size() != 140)
			throw new IllegalArgumentException("items must have rows 1..140, has " + items.size());
		// Each pair is an item row number and the value its column 5 must hold. Row r is read at
		// index r - 1.
		int[][] fixed = { { 1, 3 }, { 76, 10 }, { 77, 10 }, { 78, 10 }, { 88, 9 }, { 102, 9 }, { 103, 9 }, { 140, 2 } };
		for (int[] f : fixed)
			if (Integer.parseInt(items.get(f[0] - 1)[5]) != f[1])
				throw new IllegalArgumentException("item " + f[0] + " must have slot " + f[1]);
	}

	// Re-reads the file the way ScriptDatabase does and prints one line per table.
	static void verify(byte[] file) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(file));
		int count = in.readUnsignedByte();
		for (int i = 0; i < count; i++) {
			String name = new String(in.readNBytes(in.readUnsignedByte()), CP);
			int columns = in.readUnsignedByte(), rows = in.readUnsignedShort();
			StringBuilder desc = new StringBuilder();
			int[] types = new int[columns], ends = new int[columns];
			for (int j = 0; j < columns; j++) {
				desc.append(j > 0 ? ", " : "").append(new String(in.readNBytes(in.readUnsignedByte()), CP));
				types[j] = in.readUnsignedByte();
				desc.append(':').append(types[j]);
				int ref = in.readUnsignedByte();
				if (types[j] == 1)
					desc.append("->").append(ref);
				ends[j] = in.readInt();
			}
			// The last cumulative end equals the length of the whole data block.
			byte[] data = in.readNBytes(ends[columns - 1]);
			// the last row's cell of column 0, found by walking the length bytes like ScriptDatabase
			int off = 0;
			// Steps over rows - 1 cells of column 0. For example, with rows = 3 (header plus 2),
			// it skips the header and row 1 and stops at row 2.
			for (int k = 0; k < rows - 1; k++)
				off += data[off] + 1;
			String last = types[0] == 0 ? new String(data, off + 1, data[off], CP) : "?";
			System.out.printf("%s: %d rows (+ header), columns %s, %d bytes, last row '%s'%n",
					name, rows - 1, desc, data.length, last);
		}
		// Any leftover bytes mean the header counts and the written data disagree.
		if (in.available() != 0)
			throw new IOException("trailing bytes");
	}
}
