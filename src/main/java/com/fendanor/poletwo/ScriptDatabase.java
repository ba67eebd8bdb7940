/*
 * Loads a read-only table store from the SQL.bin asset into static arrays and answers simple
 * queries on it. The constructor must run first: it fills tables, tableCount and the shared
 * scratch buffer that Table's query methods use. Each table keeps its cells in one byte array laid
 * out column by column. Fixed-width columns are indexed by row times width, and string columns
 * through rowOffsets. Queries parse criteria text into Criterion objects, filterRows marks
 * matching rows in scratch, and the picking methods choose one at random, never returning row 0.
 */
package com.fendanor.poletwo;

import android.content.res.AssetManager;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;

public class ScriptDatabase {
	
	static Table[] tables;
	
	/**
	 * Per-row work buffer sized to the largest table's row count; filterRows and randomMatchString
	 * both overwrite it.
	 */
	static int[] scratch;
	
	public static class Table {
		String name;
		String[] columnNames;
		/**
		 * columnEnds[j] is the exclusive end offset of column j in data; column j starts at
		 * columnEnds[j-1], or at 0 for the first column.
		 */
		int[] columnTypes, columnEnds;
		/**
		 * Set only for type 1 columns, naming the table that a stored 2-byte row number points
		 * into.
		 */
		Table[] refTables;
		int rowCount, columnCount;
		byte[] data;
		/**
		 * For string columns only, the offset of each row's length byte relative to the column
		 * start; null for other columns.
		 */
		int[][] rowOffsets;		
		/**
		 * The index into this array is the operator code: 0 for equality, 1 for inequality. The
		 * surrounding spaces are part of the match.
		 */
		final private static String[] operators = {" = ", " <> "};
		
		/**
		 * With criteria, picks uniformly among the rows findRows returns. Without criteria, it
		 * picks from rows 1 to rowCount-1: rowCount 5 gives nextInt(4)+1, one of 1..4.
		 */
		public int pickRandomRow(String crits) {
			if (crits != null) {
				int[] rows = findRows(crits);
				return rows[random.nextInt(rows.length)];				
			}
			return random.nextInt(rowCount - 1) + 1;
		}
		
		public String getString(int i, int col) {
			return readString(getCellBytes(i, col), 0);
		}
		
		/**
		 * Reads the cell as a big-endian row number into refTables[col] and returns column j of
		 * that row; a stored 0 means no reference and gives null.
		 */
		public String getReferencedString(int i, int col, int j) {
			byte[] bytes = getCellBytes(i, col);
			int ref = readShort(bytes, 0);
			if (ref == 0)
				return null;
			return readString(refTables[col].getCellBytes(ref, j), 0);			
		}
		
		public int indexOfColumn(String columnName) {
			for (int i = 0; i < columnCount; i++) 
				if (columnName.equals(columnNames[i])) return i;			
			return -1;
		}
		
		/**
		 * Copies out one cell. A string cell is its length byte plus that many characters, found
		 * via rowOffsets. A fixed-type cell is typeSizes bytes at row times width, so type 1 row 3
		 * starts 6 bytes into the column.
		 */
		public byte[] getCellBytes(int i, int j) {
			int sz = typeSizes[columnTypes[j]];
			
			// string cells are stored as a length byte followed by the characters
			if (columnTypes[j] == 0)
				sz = 1 + data[(j > 0 ? columnEnds[j - 1] : 0) + rowOffsets[j][i]];
			
			byte[] result = new byte[sz];			
			int offset, alen;
			
			if (columnTypes[j] == 0) {
				offset = (j > 0 ? columnEnds[j - 1] : 0) + rowOffsets[j][i];
				alen = 1 + data[offset];				
			} else {
				alen = typeSizes[columnTypes[j]];				
				offset = (j > 0 ? columnEnds[j - 1] : 0) + alen * i;
			}
			for (int k = 0; k < alen; k++) result[k] = data[offset + k];			
			return result;
		}
		
		// Criteria are separated by '@' (all must match) or '|' (any may match)
		public int[] findRows(String crits) {
			// signs[] records each separator's kind (1 for '@', 2 for '|') and positions[] its
			// index; more than 10 separators overflow these arrays.
			int[] positions = new int[10];
			int[] signs = new int[10];
			
			int alen = crits.length();
			int critCount = 0;
			
			for (int i = 0; i < alen; i++) {
				char ch = crits.charAt(i);
				int sign = 0;
				switch(ch) {
					case '@':
						sign = 1;
						break;
					case '|':
						sign = 2;
						break;
				}
				if (sign > 0) {
					positions[critCount] = i;
					signs[critCount] = sign;
					critCount++;
				}
			}
			
			String[] sections = new String[critCount + 1];
			
			if (critCount == 0)
				sections[0] = crits;
			else {
				for (int i = 0; i < critCount; i++) {
					// Each section ends one character before its separator, and the next starts
					// two after it, so separators need single spaces around them: in "a = 1 @ b =
					// 2" the '@' is at 6, giving "a = 1" and "b = 2".
					sections[i] = crits.substring(i == 0 ? 0 : positions[i - 1] + 2, positions[i] - 1);					
				}				
				sections[critCount] = crits.substring(positions[critCount - 1] + 2);
			}
			
			Criterion[] parsedCrits = new Criterion[sections.length];
			int offset = -1, operator = 0;

			for (int i = 0; i < parsedCrits.length; i++) {
				String section = sections[i];
				operator = 0;
				for (int k = 0; k < operators.length; k++) {
					offset = section.indexOf(operators[k]);
					if (offset >= 0) {
						operator = k;
						break;
					}
				}
				// A section with neither operator makes the whole query return null, as does an
				// unknown column name below.
				if (offset < 0)
					return null;
					
									
				String col = section.substring(0, offset).trim();
				String val = section.substring(offset + operators[operator].length());				
				
				parsedCrits[i] = new Criterion();
				parsedCrits[i].columnIndex = -1;
						
				for (int j = 0; j < columnCount; j++) {											
					if (col.equals(columnNames[j]))
						parsedCrits[i].columnIndex = j;
				}
							
				if (parsedCrits[i].columnIndex == -1)
					return null;
							
				if (operator == 1)
					parsedCrits[i].negated = true;
							
				// Quoted values become length-prefixed Cp1251 bytes, the same layout as stored
				// string cells; the last character is dropped as the closing quote.
				if (val.startsWith("'")) {
					val = val.substring(1, val.length() - 1);
					parsedCrits[i].value = toPrefixedBytes(val);
				} else {
					int ival = Integer.parseInt(val);
					// Unquoted numbers are accepted only for type 1 columns and are stored as two
					// big-endian bytes, so 300 becomes 0x01, 0x2C; any other column type returns
					// null.
					switch(columnTypes[parsedCrits[i].columnIndex] == 1 ? 2 : -1) {
						case 1:
							parsedCrits[i].value = new byte[1];
							parsedCrits[i].value[0] = (byte)ival;
							break;
						case 2:
							parsedCrits[i].value = new byte[2];
							parsedCrits[i].value[0] = (byte)(ival >>> 8);
							parsedCrits[i].value[1] = (byte)(ival);
							break;
						default:
							return null;
					}
				}
			}

			// The first separator chooses the mode for all criteria; with no separator
			// signs[0] is 0, so "any" is used.
			return filterRows(parsedCrits, signs[0] == 1);
		}
		
		/**
		 * Gives criterion i the bit 1<<i in each row's scratch entry. From the second criterion
		 * on, all mode tests a row only if it passed the previous criterion, and any mode only if
		 * it failed it. Row 0 is never tested.
		 */
		private int[] filterRows(Criterion[] parsedCrits, boolean all) {
			int alen = parsedCrits.length;
			

			for (int i = 0; i < rowCount; i++)	scratch[i] = 0;
			
			int previousBit = 0;
			int bit = 0;
			int columnOffset = 0;
			for (int i = 0; i < alen; i++) {

				if (i > 0)
					previousBit = bit;

				bit = 1 << i;
				
				int column = parsedCrits[i].columnIndex;				
				int colType = columnTypes[column];
				byte[] value = parsedCrits[i].value;
				int vlen = value.length;	
				int columnBaseOffset = columnStart(column);
							
				for (int j = 1; j < rowCount; j++) {				
					
					if (i > 0) {
						boolean m = (scratch[j] & previousBit) == previousBit;
						if (all && !m || !all && m) continue;
					}
					
					switch (colType) {
						case 0:
							columnOffset = rowOffsets[column][j];
							break;						
						case 1:
							columnOffset = j * 2;
							break;							
						case 2:
						case 3:
						case 4:
							columnOffset = j;
							break;					
					}
					
					int offset = columnBaseOffset + columnOffset;					
					boolean matched = true;					
					
					// The value is compared byte by byte from the cell start. For strings it
					// includes the length byte, so only an identical string of the same length
					// matches.
					for (int k = offset; k < offset + vlen; k++)
						if (data[k] != value[k - offset]) {
							matched = false;
							break;
						}
					
					// Negation flips the result, so '<>' sets the bit on every row whose cell
					// differs.
					if (matched && !parsedCrits[i].negated || !matched && parsedCrits[i].negated)
						scratch[j] |= bit;					
				}
			}
						
			int bitCount = 1;
			for (int i = 0; i < alen; i++)
				bitCount *= 2;
			
			// With 3 criteria bitCount is 8 and allBits is 7: "all" needs every bit set, while
			// "any" needs only a nonzero value.
			int allBits = bitCount - 1;
			int matchCount = 0;
			
			// Collapses each entry to 1 or 0 so the next loop can collect the matches in ascending
			// row order.
			for (int j = 1; j < rowCount; j++) {
				boolean m = scratch[j] == allBits;
				if (all && m || !all && scratch[j] > 0) {
					matchCount++;
					scratch[j] = 1;
				}
				else
					scratch[j] = 0;				
			}
			int k = 0;
			final int[] rows = new int[matchCount];
			for (int j = 1; j < rowCount; j++) {
				if (scratch[j] == 1) {
					rows[k] = j;
					k++;
				}
			}
			return rows;
		}
		
		private int columnStart(int column) {
			return  column > 0 ? columnEnds[column - 1] : 0;			
		}
		
		/**
		 * Weights rows by the one-byte value in the column named rnd, or weight 1 each if that
		 * column is absent. Rows with weight below 1 are dropped, and Avatar.weightedPick chooses
		 * an index among the rest. Returns -1 when no row passes the criteria.
		 */
		public int pickWeightedRow(Criterion[] parsedCrits, boolean all) {
			int rndColumn = indexOfColumn("rnd");
			int[] rows = filterRows(parsedCrits, all);
			if (rows == null || rows.length == 0)
				return -1;			
			int[] eligibleRows = new int[rows.length];
			int[] eligibleWeights = new int[rows.length];
			int eligibleCount = 0;
			int rndOffset = rndColumn > 0 ? columnEnds[rndColumn - 1] : 0;
			
			for (int i = 0; i < rows.length; i++) {
				int rnd = rndColumn > -1 ? data[rows[i] + rndOffset] : 1;
				if (rnd < 1)
					continue;
				eligibleRows[eligibleCount] = rows[i];
				eligibleWeights[eligibleCount] = rnd;				
				eligibleCount++;
			}
				
			int index = Avatar.weightedPick(eligibleWeights, eligibleCount);
			
			return eligibleRows[index]; 
		}
		/**
		 * Returns the column 0 string of a random row whose first keyLength bytes, length byte
		 * included, equal key wherever key is nonzero; a zero key byte acts as a wildcard. A row
		 * whose same bytes all equal map is excluded. When header is given, the row's 2-byte cell
		 * in column 1 must also equal it.
		 */
		public String randomMatchString(byte[] key, byte[] map, byte[] header) {
			
			int keyLength = key.length;
			int baseOffset = columnEnds[0];
			int matchCount = 0;
			
			for (int i = 1; i < rowCount; i++) {
				boolean m;

				if (header != null) {					
					// Column 1 begins at columnEnds[0] and holds 2 bytes per row, hence i * 2.
					int idx = baseOffset + i * 2;
					m = true;
					for (int j = idx; j < idx + 2; j++) {
						if (data[j] != header[j - idx]) {
							m = false;
							break;
						}
					}
					if (!m) continue;
				}
				m = true;
				int rowOffset = rowOffsets[0][i];
				for (int j = rowOffset; j < rowOffset + keyLength; j++) {
					
					if (key[j - rowOffset] != 0 && data[j] != key[j - rowOffset]) {
						m = false;
						break;
					}						
				}
				if (m) {
					int eq = 0;
					for (int j = rowOffset; j < rowOffset + keyLength; j++) {						
						if (data[j] == map[j - rowOffset])
							eq++;
					}
					if (eq == keyLength)
						continue;
						
					// Candidate row numbers are packed from the start of scratch, so the random
					// index below picks uniformly among them.
					scratch[matchCount] = i;
					matchCount++;					
				}
			}
			
			if (matchCount < 1)
				return null;
			
			int index = random.nextInt(matchCount);
			return getString(scratch[index], 0);			
		}
	}
		
	/**
	 * Big-endian; each byte is masked so sign extension cannot spill into higher bits.
	 */
	public static int readInt(byte[] bytes, int offset) {
		return (bytes[offset] << 24) & 0xFF000000 | (bytes[offset + 1] << 16) & 0xFF0000 | (bytes[offset + 2] << 8) & 0xFF00 | bytes[offset + 3] & 0xFF;
	}
	/**
	 * Big-endian unsigned 16-bit value, 0 to 65535.
	 */
	public static int readShort(byte[] bytes, int offset) {
		return (bytes[offset] << 8) & 0xFF00 | bytes[offset + 1] & 0xFF;
	}
	/**
	 * Expects a length byte at offset. Length 0 yields null; otherwise it decodes that many
	 * Windows-1251 bytes, and an unsupported charset prints the error and yields null.
	 */
	public static String readString(byte[] bytes, int offset) {
		if (bytes[offset] == 0)
			return null;
			
		String val = null;
		try {
			val = new String(bytes, offset + 1, bytes[offset], "Cp1251");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return val;
	}
	
	/**
	 * Builds the layout readString reads. The prefix is the character count, which equals the byte
	 * count because Cp1251 uses one byte per character.
	 */
	public static byte[] toPrefixedBytes(String str) {
		byte[] bytes = null;
		try {
			bytes = str.getBytes("Cp1251");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		byte[] prefixed = new byte[bytes.length + 1];
		for (int i = 1; i < prefixed.length; i++)
			prefixed[i] = bytes[i - 1];
		prefixed[0] = (byte)str.length();
		return prefixed;
	}
	
	private static Random random = new Random();
	
	/**
	 * Cell width in bytes, indexed by column type; type 0 has variable length and is sized from
	 * its length byte instead.
	 */
	public static final int[] typeSizes = { -1, 2, 1, 1, 1, 2, 2, 2, 4, 4, 4 };
	
	/**
	 * For each table, reads a name, a column count and a 16-bit row count, then each column's
	 * name, type, referenced table index and end offset, and finally the cell bytes. A read
	 * failure is printed and the partial state kept. Links and string offsets are resolved only
	 * after all tables load, since a column may reference a later table.
	 */
	public ScriptDatabase(AssetManager assets) { 
		int[][] colrefs = null;
		int maxRowCount = 0;
		try (InputStream sql = assets.open("SQL.bin")) {
			DataInputStream tableReader = new DataInputStream(sql);
			tableCount = tableReader.readUnsignedByte();
			tables = new Table[tableCount];
			colrefs = new int[tableCount][];
			byte[] b = new byte[256];
			for (int i = 0; i < tableCount; i++) {
				tables[i] = new Table();
				Table tbl = tables[i];
				int alen = tableReader.readUnsignedByte();
				tableReader.readFully(b, 0, alen);
				tbl.name = new String(b, 0, alen, "Cp1251");
				tbl.columnCount = tableReader.readUnsignedByte();				
				tbl.rowCount = tableReader.readUnsignedShort();				
				
				if (maxRowCount < tbl.rowCount)
					maxRowCount = tbl.rowCount;
				tbl.columnNames = new String[tbl.columnCount];
				tbl.columnTypes = new int[tbl.columnCount];
				tbl.columnEnds = new int[tbl.columnCount];
				colrefs[i] = new int[tbl.columnCount];				
				tbl.refTables = new Table[tbl.columnCount];				
				tbl.rowOffsets = new int[tbl.columnCount][];				
				
				for (int j = 0; j < tbl.columnCount; j++) {
					alen = tableReader.readUnsignedByte();
					tableReader.readFully(b, 0, alen);
					tbl.columnNames[j] = new String(b, 0, alen, "Cp1251");
					tbl.columnTypes[j] = tableReader.readUnsignedByte();
					colrefs[i][j] = tableReader.readUnsignedByte();
					tbl.columnEnds[j] = tableReader.readInt();
				}
				
				// The last column's end is the total data length.
				int len = tbl.columnEnds[tbl.columnEnds.length - 1];
				tbl.data = new byte[len];
				tableReader.readFully(tbl.data, 0, len);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		scratch = new int[maxRowCount];

		// resolve referenced tables and index the start of every string cell
		for (int i = 0; i < tableCount; i++) 
			for (int j = 0; j < tables[i].columnCount; j++) {
				if (tables[i].columnTypes[j] == 1)
					tables[i].refTables[j] = tables[colrefs[i][j]];					
				if (tables[i].columnTypes[j] == 0) {
					int rows = tables[i].rowCount;
					int columnOffset = j == 0 ? 0 : tables[i].columnEnds[j - 1];			
					tables[i].rowOffsets[j] = new int[rows];
					int offset = 0;
					for (int k = 0; k < rows; k++) {					
						tables[i].rowOffsets[j][k] = offset;						
						// Each string takes its length plus one byte, so lengths 3 and 5 give
						// offsets 0, 4 and 10.
						offset += tables[i].data[columnOffset + offset] + 1;
					}
				}
			}
	}
	
	static int tableCount;
	
	/**
	 * Linear search by exact name; returns null when no table matches.
	 */
	public static Table findTable(String name) {
		for (int i = 0; i < tableCount; i++)
			if (name.equals(tables[i].name))			
				return tables[i];			
		return null;
	}	
	
	
	/**
	 * One parsed condition: the column to test, the bytes compared against the start of its cell,
	 * and whether the result is inverted.
	 */
	public static class Criterion {
		int columnIndex;
		byte[] value;			
		boolean negated = false;
	}
}
