/*
 * Build-time packer, started by Maven in generate-resources and never packed into the MIDlet JAR.
 * It turns the text sources of a folder (game.txt, strings.txt, level0.txt, level1.txt, ...) into
 * the resource files that GameScreen reads: the pack /d.b and the map file, tile file, image pack
 * and level files that its record 4 names. All numbers are big-endian.
 * Usage: java Pack.java SOURCE_DIR OUTPUT_DIR
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

public class Pack {
	static Path source;
	static Path target;
	static String[] paths;

	public static void main(String[] args) throws IOException {
		source = Paths.get(args[0]);
		target = Paths.get(args[1]);
		Files.createDirectories(target);
		Map<Integer, int[]> types = new TreeMap<>();
		Map<Character, int[]> signs = new TreeMap<>();
		List<byte[]> tileEntries = new ArrayList<>();
		List<int[]> bankSizes = new ArrayList<>();
		TreeMap<Integer, byte[]> imageEntries = new TreeMap<>();
		List<String[]> partBanks = new ArrayList<>();
		int clips = 0;
		int clipBytes = 0;
		short[] curves = new short[33 + 65 + 65];
		for (String[] w : lines("game.txt")) {
			switch (w[0]) {
			case "paths":
				paths = new String[6];
				for (int i = 0; i < 6; i++) {
					paths[i] = w[i + 1].equals("-") ? "" : w[i + 1];
				}
				break;
			case "type":
				types.put(num(w[1]), new int[] { num(w[2]), num(w[3]), num(w[4]) });
				break;
			case "sign":
				signs.put(w[1].charAt(0), new int[] { num(w[2]), num(w[3]), num(w[4]) });
				break;
			case "font":
				tileEntries.add(0, font(num(w[1]), num(w[2]), num(w[3]), hex(w[4]), num(w[5]), num(w[6])));
				bankSizes.add(0, new int[] { num(w[1]), num(w[2]), num(w[3]) });
				break;
			case "bank":
				byte[] bank = bank(num(w[2]), num(w[3]), w, 4);
				if (w[1].equals("tile")) {
					tileEntries.add(bank);
					bankSizes.add(new int[] { num(w[2]), num(w[3]), w.length - 4 });
				} else {
					imageEntries.put(imageEntries.size(), bank);
				}
				break;
			case "parts":
				partBanks.add(w);
				break;
			case "image":
				imageEntries.put(num(w[1]), png(num(w[2]), num(w[3]), Integer.parseInt(w[4], 16)));
				break;
			case "sounds":
				clips = num(w[1]);
				clipBytes = num(w[2]);
				break;
			case "curve":
				for (int i = 1; i < w.length; i++) {
					curves[i - 1] = (short) num(w[i]);
				}
				break;
			default:
				throw new IOException("game.txt: unknown line " + w[0]);
			}
		}

		// Tile file: a flag byte (1, a sprite bank) before each bank.
		ByteArrayOutputStream tiles = new ByteArrayOutputStream();
		int[] tileOffsets = new int[tileEntries.size() + 1];
		for (int i = 0; i < tileEntries.size(); i++) {
			tileOffsets[i] = tiles.size();
			tiles.write(1);
			tiles.write(tileEntries.get(i));
		}
		tileOffsets[tileEntries.size()] = tiles.size();
		write(paths[1], tiles.toByteArray());

		// Image pack: no header, entries at record 4's offsets; entries not given are empty.
		ByteArrayOutputStream images = new ByteArrayOutputStream();
		int imageCount = imageEntries.isEmpty() ? 0 : imageEntries.lastKey() + 1;
		int[] imageOffsets = new int[imageCount + 1];
		for (int i = 0; i < imageCount; i++) {
			imageOffsets[i] = images.size();
			images.write(imageEntries.getOrDefault(i, new byte[0]));
		}
		imageOffsets[imageCount] = images.size();
		write(paths[3], images.toByteArray());

		// Map file: one part bank after another.
		ByteArrayOutputStream map = new ByteArrayOutputStream();
		int[] partOffsets = new int[partBanks.size() + 1];
		for (int k = 0; k < partBanks.size(); k++) {
			partOffsets[k] = map.size();
			map.write(partBank(partBanks.get(k), bankSizes));
		}
		partOffsets[partBanks.size()] = map.size();
		write(paths[0], map.toByteArray());

		// Levels: a layer file each, and the script entries in record 0.
		ByteArrayOutputStream levels = new ByteArrayOutputStream();
		List<Integer> levelOffsets = new ArrayList<>();
		for (int n = 0; Files.exists(source.resolve("level" + n + ".txt")); n++) {
			levelOffsets.add(levels.size());
			levels.write(level(n, signs, types));
		}
		levelOffsets.add(levels.size());

		ByteArrayOutputStream meta = new ByteArrayOutputStream();
		DataOutputStream m = new DataOutputStream(meta);
		for (String path : paths) {
			m.writeUTF(path);
		}
		table(m, partOffsets);
		table(m, tileOffsets);
		table(m, imageOffsets);
		table(m, levelOffsets.stream().mapToInt(Integer::intValue).toArray());
		for (int n = 0; n < levelOffsets.size() - 1; n++) {
			m.writeByte(0);
		}
		m.writeByte(types.size());
		for (int column = 0; column < 3; column++) {
			for (int[] type : types.values()) {
				m.writeByte(type[column]);
			}
		}

		ByteArrayOutputStream curveBytes = new ByteArrayOutputStream();
		DataOutputStream c = new DataOutputStream(curveBytes);
		for (short value : curves) {
			c.writeShort(value);
		}

		List<byte[]> clipList = new ArrayList<>();
		for (int i = 0; i < clips; i++) {
			clipList.add(new byte[clipBytes]);
		}
		List<byte[]> stringLists = new ArrayList<>();
		stringLists.add(strings());

		byte[][] records = { levels.toByteArray(), indexed(stringLists), indexed(clipList),
				curveBytes.toByteArray(), meta.toByteArray() };
		ByteArrayOutputStream pack = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(pack);
		d.writeInt(records.length);
		int offset = 0;
		for (byte[] record : records) {
			d.writeInt(offset);
			offset += record.length;
		}
		d.writeInt(offset);
		for (byte[] record : records) {
			d.write(record);
		}
		write("d.b", pack.toByteArray());
	}

	/**
	 * The text file's lines split at white space, without blank lines and '# ' comments.
	 */
	static List<String[]> lines(String name) throws IOException {
		List<String[]> result = new ArrayList<>();
		for (String line : Files.readAllLines(source.resolve(name), StandardCharsets.UTF_8)) {
			if (!line.isBlank() && !line.startsWith("# ")) {
				result.add(line.trim().split("\\s+"));
			}
		}
		return result;
	}

	static int num(String text) {
		return Integer.parseInt(text);
	}

	static int hex(String text) {
		return Integer.parseInt(text, 16);
	}

	static void write(String name, byte[] data) throws IOException {
		Files.write(target.resolve(name), data);
	}

	/**
	 * A count byte and count + 1 offsets.
	 */
	static void table(DataOutputStream out, int[] offsets) throws IOException {
		out.writeByte(offsets.length - 1);
		for (int value : offsets) {
			out.writeInt(value);
		}
	}

	/**
	 * A short count, one end offset an item counted from the end of this index, then the items.
	 */
	static byte[] indexed(List<byte[]> items) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(items.size());
		int end = 0;
		for (byte[] item : items) {
			out.writeInt(end += item.length);
		}
		for (byte[] item : items) {
			out.write(item);
		}
		return bytes.toByteArray();
	}

	/**
	 * The main string list: the highest number + 1 strings, those not listed empty.
	 */
	static byte[] strings() throws IOException {
		TreeMap<Integer, String> texts = new TreeMap<>();
		for (String line : Files.readAllLines(source.resolve("strings.txt"), StandardCharsets.UTF_8)) {
			if (!line.isBlank() && !line.startsWith("# ")) {
				int space = line.indexOf(' ');
				texts.put(num(line.substring(0, space)), line.substring(space + 1));
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(texts.lastKey() + 1);
		for (int i = 0; i <= texts.lastKey(); i++) {
			out.writeUTF(texts.getOrDefault(i, ""));
		}
		return bytes.toByteArray();
	}

	/**
	 * A fixed-size sprite bank (flag 1024) with one animation: colour 0 transparent, then
	 * colours[first...], each frame a solid block of the next colour.
	 */
	static byte[] bank(int width, int height, String[] colours, int first) throws IOException {
		int frames = colours.length - first;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(1024);
		out.writeByte(width);
		out.writeByte(height);
		out.writeShort(frames);
		out.writeInt(frames * width * height);
		out.writeByte(1);
		out.writeByte(frames + 1);
		out.writeShort(0);
		for (int f = 0; f < frames; f++) {
			out.writeShort(hex(colours[first + f]));
		}
		for (int f = 0; f < frames; f++) {
			for (int p = 0; p < width * height; p++) {
				out.writeByte(f + 1);
			}
		}
		return bytes.toByteArray();
	}

	/**
	 * The font bank: fixed size with a frame size table (flags 1024 and 524288), every frame a
	 * block of one colour with its right column clear, and the same size pair for each frame.
	 */
	static byte[] font(int width, int height, int frames, int colour, int advance, int rowHeight)
			throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(1024 | 524288);
		out.writeByte(width);
		out.writeByte(height);
		out.writeShort(frames);
		out.writeInt(frames * width * height);
		out.writeByte(1);
		out.writeByte(2);
		out.writeShort(0);
		out.writeShort(colour);
		for (int p = 0; p < frames * width * height; p++) {
			out.writeByte(p % width == width - 1 ? 0 : 1);
		}
		out.writeShort(frames);
		for (int f = 0; f < frames; f++) {
			out.writeByte(advance);
			out.writeByte(rowHeight);
		}
		return bytes.toByteArray();
	}

	/**
	 * One part bank: its sprite bank, a frame entry (0, 0, w, h) for each frame of that bank, the
	 * parts with their elements, and empty hit tables, box groups and records.
	 */
	static byte[] partBank(String[] w, List<int[]> bankSizes) throws IOException {
		int sprite = num(w[1]);
		int[] size = bankSizes.get(sprite);
		List<List<int[]>> parts = new ArrayList<>();
		for (int i = 2; i < w.length; i++) {
			String part = w[i];
			int repeat = 1;
			if (part.contains("*")) {
				repeat = num(part.substring(0, part.indexOf('*')));
				part = part.substring(part.indexOf('*') + 1);
			}
			List<int[]> elements = new ArrayList<>();
			for (String element : part.split("/")) {
				String[] v = element.split(",");
				elements.add(new int[] { num(v[0]), num(v[1]), num(v[2]) });
			}
			for (int r = 0; r < repeat; r++) {
				parts.add(elements);
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(sprite);
		out.writeShort(size[2]);
		for (int f = 0; f < size[2]; f++) {
			out.write(new byte[] { 0, 0, (byte) size[0], (byte) size[1] });
		}
		out.writeShort(parts.size());
		out.write(new byte[parts.size() * 2]);
		out.writeShort(parts.stream().mapToInt(List::size).sum());
		for (List<int[]> part : parts) {
			for (int[] e : part) {
				out.write(new byte[] { (byte) e[0], 0, (byte) e[1], (byte) e[2] });
			}
		}
		for (List<int[]> part : parts) {
			out.writeByte(part.size());
		}
		out.writeShort(0);
		out.writeShort(0);
		out.writeShort(0);
		out.writeByte(0);
		return bytes.toByteArray();
	}

	/**
	 * A one-colour PNG image.
	 */
	static byte[] png(int width, int height, int rgb) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "png", bytes);
		return bytes.toByteArray();
	}

	/**
	 * Writes level file n (background, foreground and collision layers) and returns its record 0
	 * part: the header, the script entries of its signs and the player's entry number.
	 */
	static byte[] level(int n, Map<Character, int[]> signs, Map<Integer, int[]> types) throws IOException {
		List<String> rows = new ArrayList<>();
		for (String[] w : lines("level" + n + ".txt")) {
			rows.add(w[0]);
		}
		int width = rows.get(0).length();
		int height = rows.size();
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(file);
		out.writeByte(0);
		out.writeByte(3);
		for (int layer = 0; layer < 3; layer++) {
			out.writeByte(layer);
			out.writeShort(width);
			out.writeShort(height);
			out.write(new byte[12]);
			for (String row : rows) {
				for (int x = 0; x < width; x++) {
					boolean wall = row.charAt(x) == '#';
					out.writeByte(layer == 0 ? 0 : layer == 1 ? (wall ? 0 : 127) : (wall ? 3 : -1));
				}
			}
		}
		write(paths[2] + n, file.toByteArray());

		ByteArrayOutputStream entries = new ByteArrayOutputStream();
		int count = 0;
		int player = 0;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int[] sign = signs.get(rows.get(y).charAt(x));
				if (sign == null) {
					continue;
				}
				if ((types.get(sign[0])[2] & 16) != 0) {
					player = count;
				}
				byte[] entry = new byte[13];
				entry[1] = (byte) sign[0];
				entry[2] = (byte) sign[1];
				entry[9] = (byte) x;
				entry[10] = (byte) y;
				entry[11] = (byte) (x + 1);
				entry[12] = (byte) (y + sign[2]);
				entries.write(entry);
				count++;
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream record = new DataOutputStream(bytes);
		record.writeInt(0);
		record.writeShort(0);
		record.writeShort(0);
		record.writeShort(count);
		record.writeShort(count * 12);
		record.write(entries.toByteArray());
		record.writeShort(player);
		record.write(new byte[] { 0, -1, 0 });
		return bytes.toByteArray();
	}
}
