// Builds the game's placeholder media into src/main/assets/: media.bin (PNG sprites in
// SpriteArchive's format), logo.png, impact.ttf (a copy of DejaVu Sans Condensed Bold), sound/N.wav and
// music.wav (synthesized). Every picture is plain solid shapes drawn without antialiasing.
// Run from the repo root: java tools/BuildMedia.java
import java.awt.*;
import java.awt.geom.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Rebuilds every asset from scratch on each run; ImageIO.write, Files.copy with REPLACE_EXISTING
 * and Files.write all overwrite what is already there.
 */
public class BuildMedia {
	/**
	 * An absolute system path: createFont in main throws if the font is not installed there,
	 * before anything is written.
	 */
	static final String FONT = "/usr/share/fonts/truetype/dejavu/DejaVuSansCondensed-Bold.ttf";
	static final Path ASSETS = Paths.get("src/main/assets");
	/**
	 * Sample rate for every sound; it goes into each WAV header and turns seconds into sample
	 * counts.
	 */
	static final int RATE = 22050;
	/**
	 * Loaded first in main; text derives every size from it, so no image with text can be drawn
	 * before that.
	 */
	static Font font;

	public static void main(String[] args) throws Exception {
		// Set before the first AWT call, so images and fonts work without a display.
		System.setProperty("java.awt.headless", "true");
		font = Font.createFont(Font.TRUETYPE_FONT, new File(FONT));
		Files.createDirectories(ASSETS.resolve("sound"));
		Files.copy(Paths.get(FONT), ASSETS.resolve("impact.ttf"), StandardCopyOption.REPLACE_EXISTING);
		ImageIO.write(logo(), "png", ASSETS.resolve("logo.png").toFile());

		// The order matters: GameScreens.loadAssets takes entries 3 to 8 by index.
		Map<String, BufferedImage> media = new LinkedHashMap<>();
		media.put("stage", stage());
		media.put("drum", drum());
		media.put("cell", cell());
		media.put("erase", erase());
		media.put("banner", banner());
		media.put("title", title());
		media.put("stats", stats());
		media.put("sound_on", sound(false));
		media.put("sound_off", sound(true));
		// An optional first argument names an existing directory that gets a loose PNG of each
		// entry for inspection.
		if (args.length > 0)
			for (Map.Entry<String, BufferedImage> e : media.entrySet())
				ImageIO.write(e.getValue(), "png", new File(args[0], e.getKey() + ".png"));
		pack(media, ASSETS.resolve("media.bin"));

		sounds();
		System.out.println("done");
	}

	/**
	 * With every kind of antialiasing off, edges use only the fill colour, which single depends on
	 * to pass the recoloured images.
	 */
	static Graphics2D canvas(BufferedImage img) {
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
		g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
		return g;
	}

	static BufferedImage image(int w, int h) {
		return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
	}

	// Draws text centred on cx, baseline at y, shrinking the size until it fits maxWidth.
	static void text(Graphics2D g, String s, int cx, int y, int size, int maxWidth) {
		// Drops one point per pass until the width fits, then centres the text by starting it half
		// its width left of cx.
		Font f = font.deriveFont(Font.PLAIN, (float) size);
		while (g.getFontMetrics(f).stringWidth(s) > maxWidth)
			f = font.deriveFont(Font.PLAIN, (float) --size);
		g.setFont(f);
		g.drawString(s, cx - g.getFontMetrics().stringWidth(s) / 2, y);
	}

	static BufferedImage logo() {
		BufferedImage img = image(200, 120);
		Graphics2D g = canvas(img);
		g.setColor(new Color(0xFF101830, true));
		g.fillRect(0, 0, 200, 120);
		g.setColor(new Color(0xFFE0B030, true));
		// A star of outer radius 48 and inner radius 20, centred on the 200 x 120 logo.
		g.fill(star(100, 60, 48, 20));
		return img;
	}

	static BufferedImage stage() {
		BufferedImage img = image(80, 48);
		Graphics2D g = canvas(img);
		g.setColor(new Color(0xFF101A50, true));
		g.fillRect(0, 0, 80, 48);
		g.setColor(new Color(0xFF3A4A90, true));
		g.fillRect(0, 36, 80, 12);
		return img;
	}

	static BufferedImage drum() {
		BufferedImage img = image(64, 64);
		Graphics2D g = canvas(img);
		g.setColor(new Color(0xFFB8862B, true));
		g.fillOval(0, 0, 64, 64);
		return img;
	}

	static BufferedImage cell() {
		BufferedImage img = image(32, 40);
		Graphics2D g = canvas(img);
		g.setColor(new Color(0xFF1E8C8C, true));
		g.fillRect(0, 0, 32, 40);
		return img;
	}

	static BufferedImage erase() {
		BufferedImage img = image(64, 64);
		Graphics2D g = canvas(img);
		g.setColor(new Color(0xFF404040, true));
		// A pentagon with its point at the left (0, 32) and a flat right edge; the label is
		// centred at x 39 within the body, which runs from 18 to 64.
		g.fillPolygon(new int[] { 0, 18, 64, 64, 18 }, new int[] { 32, 12, 12, 52, 52 }, 5);
		g.setColor(Color.WHITE);
		text(g, "СТЕР", 39, 38, 14, 42);
		return img;
	}

	static BufferedImage banner() {
		BufferedImage img = image(64, 64);
		Graphics2D g = canvas(img);
		g.setColor(new Color(0xFFFFC020, true));
		g.fill(star(32, 34, 32, 13));
		return img;
	}

	/**
	 * Ten vertices 36° (PI/5) apart, alternating between the outer and inner radius, starting at
	 * -90° so that the first point is straight up; star(32, 34, 32, 13) puts the top at (32, 2).
	 */
	static Shape star(int cx, int cy, int outer, int inner) {
		Path2D p = new Path2D.Double();
		for (int i = 0; i < 10; i++) {
			double a = -Math.PI / 2 + i * Math.PI / 5, r = i % 2 == 0 ? outer : inner;
			double x = cx + r * Math.cos(a), y = cy + r * Math.sin(a);
			if (i == 0)
				p.moveTo(x, y);
			else
				p.lineTo(x, y);
		}
		p.closePath();
		return p;
	}

	static BufferedImage title() {
		BufferedImage img = image(400, 100);
		Graphics2D g = canvas(img);
		g.setColor(new Color(0xFFE0B030, true));
		g.fillRoundRect(0, 0, 400, 100, 48, 48);
		return img;
	}

	// The next three are recoloured by the game, so they use one exact colour only.
	static BufferedImage stats() {
		BufferedImage img = image(128, 64);
		Graphics2D g = canvas(img);
		g.setColor(Color.BLACK);
		int[] bars = { 14, 26, 20, 34 };
		// Four bars 9 px wide and 13 px apart from x 40, all standing on y 40; the last spans x 79
		// to 87, with its top at 6.
		for (int i = 0; i < bars.length; i++)
			g.fillRect(40 + i * 13, 40 - bars[i], 9, bars[i]);
		g.fillRect(36, 40, 56, 2);
		text(g, "СТАТИСТИКА", 64, 59, 14, 124);
		return single(img, 0xFF000000);
	}

	static BufferedImage sound(boolean off) {
		BufferedImage img = image(128, 64);
		Graphics2D g = canvas(img);
		g.setColor(off ? Color.RED : Color.BLACK);
		// The speaker is a box and a cone; off adds a cross, and on adds two arcs from -50° to 50°
		// that open to the right.
		g.fillRect(44, 12, 10, 16);
		g.fillPolygon(new int[] { 54, 68, 68, 54 }, new int[] { 12, 2, 38, 28 }, 4);
		g.setStroke(new BasicStroke(3));
		if (off) {
			g.drawLine(74, 10, 90, 30);
			g.drawLine(90, 10, 74, 30);
		} else {
			g.drawArc(62, 10, 16, 20, -50, 100);
			g.drawArc(62, 4, 28, 32, -50, 100);
		}
		text(g, off ? "БЕЗ ЗВУКА" : "ЗВУК", 64, 59, 16, 124);
		return single(img, off ? 0xFFFF0000 : 0xFF000000);
	}

	/**
	 * Every pixel must be fully transparent (0) or exactly the given colour; any other value, such
	 * as a blended edge, throws and stops the build before media.bin is written.
	 */
	static BufferedImage single(BufferedImage img, int color) {
		for (int y = 0; y < img.getHeight(); y++)
			for (int x = 0; x < img.getWidth(); x++) {
				int p = img.getRGB(x, y);
				if (p != 0 && p != color)
					throw new IllegalStateException(String.format("stray pixel %08X", p));
			}
		return img;
	}

	// u16 count; per entry u8 name length, name (Cp1251), s32 absolute offset; then the PNGs.
	static void pack(Map<String, BufferedImage> media, Path file) throws IOException {
		List<byte[]> names = new ArrayList<>(), pngs = new ArrayList<>();
		// The table's size is 2 plus, per entry, 1 + name length + 4; the nine names here take 51
		// bytes, so the table is 2 + 45 + 51 = 98 and the first PNG starts at offset 98.
		int offset = 2;
		for (Map.Entry<String, BufferedImage> e : media.entrySet()) {
			names.add(e.getKey().getBytes("Cp1251"));
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			ImageIO.write(e.getValue(), "png", b);
			pngs.add(b.toByteArray());
			offset += 1 + names.get(names.size() - 1).length + 4;
		}
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bout);
		// DataOutputStream writes big-endian; the one-byte length caps names at 255 bytes, and in
		// Cp1251 these ASCII names take one byte per character.
		out.writeShort(names.size());
		for (int i = 0; i < names.size(); i++) {
			out.writeByte(names.get(i).length);
			out.write(names.get(i));
			out.writeInt(offset);
			offset += pngs.get(i).length;
		}
		for (byte[] p : pngs)
			out.write(p);
		Files.write(file, bout.toByteArray());
		// The summary indexes pngs in map order, which matches the order they were built in.
		int i = 0;
		for (Map.Entry<String, BufferedImage> e : media.entrySet())
			System.out.printf("media %d %s %dx%d %d bytes%n", i, e.getKey(), e.getValue().getWidth(),
					e.getValue().getHeight(), pngs.get(i++).length);
	}

	// ---- sounds ----

	static final Random rnd = new Random(7);

	static double[] buf(double seconds) {
		// Truncates: 0.05 s gives 1102 samples (1102.5 rounded down).
		return new double[(int) (seconds * RATE)];
	}

	// A tone whose frequency slides from f0 to f1, with an exponential decay (0 = none).
	static void tone(double[] s, int start, double len, double f0, double f1, double amp, double decay, boolean square) {
		int n = (int) (len * RATE);
		double phase = 0;
		for (int i = 0; i < n && start + i < s.length; i++) {
			double t = (double) i / n;
			// The phase advances by the frequency in force at each sample, which slides linearly
			// from f0 to f1, so a glide has no jumps.
			phase += 2 * Math.PI * (f0 + (f1 - f0) * t) / RATE;
			// The square wave is the sign of the sine, scaled to 0.6.
			double v = square ? Math.signum(Math.sin(phase)) * 0.6 : Math.sin(phase);
			// Exponential decay over the tone's length, times a linear ramp of about 88 samples (4
			// ms) at each end to avoid clicks.
			double env = Math.exp(-decay * t) * Math.min(1, Math.min(i, n - i) / (0.004 * RATE));
			// Adds into the buffer so that layered calls mix; clipping happens only in write.
			s[start + i] += amp * v * env;
		}
	}

	static void noise(double[] s, int start, double len, double amp, double decay) {
		int n = (int) (len * RATE);
		for (int i = 0; i < n && start + i < s.length; i++)
			s[start + i] += amp * (rnd.nextDouble() * 2 - 1) * Math.exp(-decay * i / n);
	}

	static int at(double seconds) {
		return (int) (seconds * RATE);
	}

	/**
	 * The number given to wav becomes the file name, so the ids here are the sound numbers; none
	 * are made for 10 to 19 or 21.
	 */
	static void sounds() throws IOException {
		double[] s;
		s = buf(0.5); // 0 chime
		tone(s, 0, 0.5, 880, 880, 0.5, 5, false);
		tone(s, 0, 0.5, 1320, 1320, 0.3, 6, false);
		wav(0, s, 16);
		s = buf(0.05); // 1 click
		noise(s, 0, 0.05, 0.7, 12);
		tone(s, 0, 0.05, 2000, 2000, 0.3, 10, false);
		wav(1, s, 16);
		s = buf(0.06); // 2 key tick
		tone(s, 0, 0.06, 1500, 1500, 1.0, 8, true);
		wav(2, s, 16);
		s = buf(0.6); // 3 drum spin: clicks that slow down
		// The gap grows 8% per click, from 0.025 s to 0.027 and then 0.0292, until t passes 0.57
		// s.
		for (double t = 0, gap = 0.025; t < 0.57; t += gap, gap *= 1.08) {
			noise(s, at(t), 0.012, 0.6, 6);
			tone(s, at(t), 0.012, 900, 700, 0.3, 6, true);
		}
		wav(3, s, 16);
		s = buf(0.3); // 4 right letter: rising
		tone(s, 0, 0.3, 500, 1200, 0.6, 2, false);
		wav(4, s, 16);
		s = buf(0.4); // 5 wrong letter: falling
		tone(s, 0, 0.4, 400, 150, 0.9, 1.5, true);
		wav(5, s, 16);
		s = buf(0.12); // 6 pop-up
		tone(s, 0, 0.12, 300, 900, 0.6, 3, false);
		wav(6, s, 16);
		s = buf(0.35); // 7 swoosh out: noise that swells and fades, smoothed more and more
		// A one-pole low-pass whose coefficient falls from 0.5 to 0.05, so the noise gets
		// smoother; sin(PI t) swells it and brings it back to 0 at the end.
		double lp = 0;
		for (int i = 0; i < s.length; i++) {
			double t = (double) i / s.length, k = 0.5 - 0.45 * t;
			lp += k * ((rnd.nextDouble() * 2 - 1) - lp);
			s[i] = 1.4 * lp * Math.sin(Math.PI * t);
		}
		wav(7, s, 16);
		s = buf(0.6); // 8 win fanfare: C E G C
		double[] notes = { 523.25, 659.25, 783.99, 1046.5 };
		// The notes start 0.12 s apart, and the last lasts 0.24 s, so it ends at 0.36 + 0.24 = 0.6
		// s, the buffer's end.
		for (int i = 0; i < 4; i++)
			tone(s, at(i * 0.12), i < 3 ? 0.12 : 0.24, notes[i], notes[i], 0.9, 1.5, true);
		wav(8, s, 16);
		s = buf(0.2); // 9 message thump
		tone(s, 0, 0.2, 110, 50, 0.9, 4, false);
		noise(s, 0, 0.02, 0.3, 8);
		wav(9, s, 16);
		s = buf(0.04); // 20 typing blip
		tone(s, 0, 0.04, 1200, 1200, 0.6, 3, false);
		wav(20, s, 16);
		s = buf(1.0); // 22 applause: many short claps
		// 90 claps at random starts within the first 0.93 s, each 6 to 18 ms long, louder near the
		// start.
		for (int i = 0; i < 90; i++) {
			double t = rnd.nextDouble() * 0.93;
			noise(s, at(t), 0.006 + rnd.nextDouble() * 0.012, 0.25 + rnd.nextDouble() * 0.3 * (1 - t), 5);
		}
		wav(22, s, 16);
		music();
	}

	// About 6 s: 24 eighth notes at 120 bpm over a bass line; every note ends silent, so it loops.
	static void music() throws IOException {
		// "-" is a rest. The 24 melody slots take 0.25 s each and the 8 bass notes 0.75 s each, so
		// both fill exactly 6.0 s.
		String melody = "C5 E5 G5 E5 A5 G5 E5 D5 C5 E5 G5 C6 B5 G5 A5 - F5 A5 G5 E5 D5 E5 C5 -";
		String bass = "C3 C3 A2 A2 F2 F2 G2 G2";
		double[] s = buf(6.0);
		String[] m = melody.split(" "), b = bass.split(" ");
		for (int i = 0; i < m.length; i++)
			if (!m[i].equals("-"))
				tone(s, at(i * 0.25), 0.23, freq(m[i]), freq(m[i]), 0.3, 2, true);
		for (int i = 0; i < b.length; i++)
			tone(s, at(i * 0.75), 0.72, freq(b[i]), freq(b[i]), 0.35, 1, false);
		// Music is written with 8 bits per sample, the other sounds with 16.
		write(ASSETS.resolve("music.wav"), s, 8);
	}

	static double freq(String note) {
		// Reads only a letter and a single octave digit, with no sharps or flats; "C D EF G A B"
		// gives C 0, D 2, E 4, F 5, G 7, A 9 and B 11.
		int semis = "C D EF G A B".indexOf(note.charAt(0)) + 12 * (note.charAt(1) - '0');
		// Semitone 57 (A4) is 440 Hz; C5 is 60, three semitones up, giving about 523.25 Hz.
		return 440 * Math.pow(2, (semis - 57) / 12.0);
	}

	static void wav(int id, double[] s, int bits) throws IOException {
		write(ASSETS.resolve("sound/" + id + ".wav"), s, bits);
	}

	// Mono PCM WAV, 8-bit unsigned or 16-bit signed little-endian.
	static void write(Path file, double[] s, int bits) throws IOException {
		int bytes = bits / 8, dataLen = s.length * bytes;
		java.nio.ByteBuffer bb = java.nio.ByteBuffer.allocate(44 + dataLen).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		// A 44-byte header; the RIFF size counts everything after its own 8 bytes, hence 36 +
		// dataLen.
		bb.put("RIFF".getBytes()).putInt(36 + dataLen).put("WAVE".getBytes());
		// Format 1 (PCM), one channel, byte rate RATE * bytes, block align = bytes per sample.
		bb.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(RATE)
				.putInt(RATE * bytes).putShort((short) bytes).putShort((short) bits);
		bb.put("data".getBytes()).putInt(dataLen);
		for (double v : s) {
			// Samples are clamped to [-1, 1]; 8-bit is unsigned around 128, and 16-bit is scaled
			// by 32767, so 0.05 s at 16 bits makes 2204 data bytes and a 2248-byte file.
			v = Math.max(-1, Math.min(1, v));
			if (bits == 8)
				bb.put((byte) (128 + Math.round(v * 127)));
			else
				bb.putShort((short) Math.round(v * 32767));
		}
		Files.write(file, bb.array());
	}
}
