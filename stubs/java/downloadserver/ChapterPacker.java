package downloadserver;

/*
 * Stand-in for the chapter packages of the download server (outside data, not shipped here):
 * builds chapterNN.pkg from the folder chapters/chapterNN of this repository, in the form that
 * NetWorkManager.ExtractFile unpacks into the user folder (a zip read through ZipResourceFile):
 *   images/NAME.png|jpg -> images/name.sdt   (lower-case name, the picture's first 100 bytes
 *                                             XORed with 100, as KDImageCache reads it)
 *   movies/NAME.mp4     -> movies/NAME.sdt   (first 100 bytes XORed with 100, as
 *                                             GameEngine.convertMovie reads it)
 *   sounds/NAME.m4a     -> sounds/NAME.sdt   (as it is; the players read it so)
 *   scripts/NAME.src    -> scripts/NAME.src
 *   voiceNN/*.m4a       -> voiceNN.pak       (the voice package GameEngine.extractSound reads;
 *                                             also served alone as voiceNN.pkg)
 * and, for chapter 0, the start script assets/MAIN00.src as scripts/MAIN00.src. Every entry is
 * stored (not compressed), so the size follows from the data alone; an entry named "padding"
 * (no '.', so ExtractFile skips it) fills the package up to GlobalMacro.gChapterPkgSize[NN],
 * the length the client expects. A voice package is filled up to GlobalMacro.gResourceData[NN].
 */

import com.cynerex.steinsgate.gameclass.GlobalMacro;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ChapterPacker {

	private static final long TIME = 1577836800000L;	// fixed entry time: same bytes every build

	private ChapterPacker() {
	}

	/** Builds chapterNN.pkg in outDir for every folder chapterNN of chaptersDir; returns them. */
	public static List<File> packAll(File chaptersDir, File assetsDir, File outDir) throws IOException {
		List<File> built = new ArrayList<File>();
		String[] names = chaptersDir.list();
		if (names == null) {
			throw new IOException("no chapter folder " + chaptersDir);
		}
		Arrays.sort(names);
		outDir.mkdirs();
		for (String name : names) {
			if (name.matches("chapter\\d\\d") && new File(chaptersDir, name).isDirectory()) {
				int no = Integer.parseInt(name.substring(7));
				File pkg = new File(outDir, name + ".pkg");
				pack(new File(chaptersDir, name), assetsDir, no, pkg);
				built.add(pkg);
			}
		}
		return built;
	}

	/** Builds the package of chapter no from its folder. */
	public static void pack(File dir, File assetsDir, int no, File pkg) throws IOException {
		List<String> names = new ArrayList<String>();
		List<byte[]> datas = new ArrayList<byte[]>();
		for (File f : files(new File(dir, "images"))) {
			names.add("images/" + stem(f).toLowerCase(Locale.ROOT) + ".sdt");
			datas.add(mask(Files.readAllBytes(f.toPath())));
		}
		for (File f : files(new File(dir, "movies"))) {
			names.add("movies/" + stem(f) + ".sdt");
			datas.add(mask(Files.readAllBytes(f.toPath())));
		}
		for (File f : files(new File(dir, "sounds"))) {
			names.add("sounds/" + stem(f) + ".sdt");
			datas.add(Files.readAllBytes(f.toPath()));
		}
		if (no == 0) {
			names.add("scripts/MAIN00.src");
			datas.add(Files.readAllBytes(new File(assetsDir, "MAIN00.src").toPath()));
		}
		for (File f : files(new File(dir, "scripts"))) {
			names.add("scripts/" + f.getName());
			datas.add(Files.readAllBytes(f.toPath()));
		}
		String voice = String.format("voice%02d", no);
		names.add(voice + ".pak");
		datas.add(voicePak(files(new File(dir, voice)), GlobalMacro.gResourceData[no]));
		Files.write(new File(pkg.getParentFile(), voice + ".pkg").toPath(), datas.get(datas.size() - 1));

		long size = GlobalMacro.gChapterPkgSize[no];
		long pad = -1;
		if (zip(names, datas, -1, null) != size) {
			long least = zip(names, datas, 0, null);
			if (least > size) {
				throw new IOException(pkg.getName() + " needs " + least + " bytes, more than gChapterPkgSize " + size);
			}
			pad = size - least;
		}
		OutputStream out = new FileOutputStream(pkg);
		try {
			zip(names, datas, pad, out);
		} finally {
			out.close();
		}
		if (pkg.length() != size) {
			throw new IOException(pkg.getName() + " came out " + pkg.length() + " bytes, not " + size);
		}
	}

	/**
	 * The voice package: a 64-byte head ("filemark", the count at 56), a 64-byte row for each
	 * file (upper-case name + ".m4a" in 32 bytes, offset in 16, size in 16; numbers as text
	 * padded with blanks), then the data; zero bytes fill it up to size.
	 */
	static byte[] voicePak(List<File> voices, long size) throws IOException {
		ByteArrayOutputStream table = new ByteArrayOutputStream();
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		for (File f : voices) {
			byte[] b = Files.readAllBytes(f.toPath());
			table.write(field(stem(f).toUpperCase(Locale.ROOT) + ".m4a", 32));
			table.write(field(String.valueOf(data.size()), 16));
			table.write(field(String.valueOf(b.length), 16));
			data.write(b);
		}
		byte[] head = field("filemark", 64);
		System.arraycopy(field(String.valueOf(voices.size()), 4), 0, head, 56, 4);
		ByteArrayOutputStream pak = new ByteArrayOutputStream();
		pak.write(head);
		table.writeTo(pak);
		data.writeTo(pak);
		if (pak.size() > size) {
			throw new IOException("voice package needs " + pak.size() + " bytes, more than " + size);
		}
		pak.write(new byte[(int) (size - pak.size())]);
		return pak.toByteArray();
	}

	private static byte[] field(String text, int width) throws IOException {
		byte[] t = text.getBytes("US-ASCII");
		if (t.length > width) {
			throw new IOException("longer than " + width + " bytes: " + text);
		}
		byte[] b = new byte[width];
		Arrays.fill(b, (byte) ' ');
		System.arraycopy(t, 0, b, 0, t.length);
		return b;
	}

	/** The first 100 bytes XORed with 100: the user folder's .sdt form of a picture or movie. */
	static byte[] mask(byte[] data) {
		for (int i = 0; i < 100 && i < data.length; i++) {
			data[i] ^= 100;
		}
		return data;
	}

	/**
	 * Writes the stored zip, with an entry "padding" of pad bytes unless pad is negative, to out
	 * when given; returns its length.
	 */
	private static long zip(List<String> names, List<byte[]> datas, long pad, OutputStream out) throws IOException {
		Counter counter = new Counter(out);
		ZipOutputStream zip = new ZipOutputStream(counter);
		for (int i = 0; i < names.size(); i++) {
			put(zip, names.get(i), datas.get(i));
		}
		if (pad >= 0) {
			put(zip, "padding", new byte[(int) pad]);
		}
		zip.finish();
		return counter.count;
	}

	private static void put(ZipOutputStream zip, String name, byte[] data) throws IOException {
		ZipEntry e = new ZipEntry(name);
		e.setMethod(ZipEntry.STORED);
		e.setSize(data.length);
		e.setCompressedSize(data.length);
		CRC32 crc = new CRC32();
		crc.update(data);
		e.setCrc(crc.getValue());
		e.setTime(TIME);
		zip.putNextEntry(e);
		zip.write(data);
		zip.closeEntry();
	}

	private static List<File> files(File dir) {
		List<File> list = new ArrayList<File>();
		File[] all = dir.listFiles();
		if (all != null) {
			Arrays.sort(all);
			for (File f : all) {
				if (f.isFile() && !f.getName().startsWith(".")) {
					list.add(f);
				}
			}
		}
		return list;
	}

	private static String stem(File f) {
		String n = f.getName();
		int dot = n.lastIndexOf('.');
		return dot > 0 ? n.substring(0, dot) : n;
	}

	/** Counts the bytes written, passing them on when it has somewhere to. */
	private static final class Counter extends OutputStream {
		final OutputStream out;
		long count;

		Counter(OutputStream out) {
			this.out = out;
		}

		@Override
		public void write(int b) throws IOException {
			count++;
			if (out != null) {
				out.write(b);
			}
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			count += len;
			if (out != null) {
				out.write(b, off, len);
			}
		}
	}
}
