import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's seven resource files into src/main/resources, in the formats GameCanvas reads
 * (see the comments there). The art is missing, so every image is a blank placeholder: one flat
 * colour of the size the drawing code cuts from it. Run from the project root:
 * java tools/MakeData.java
 */
public class MakeData {

	/** Bytes written in the order and widths the game reads them. */
	static class Out extends ByteArrayOutputStream {
		Out b(int... values) {
			for (int v : values) {
				write(v);
			}
			return this;
		}

		/** 16-bit little-endian. */
		Out s(int v) {
			return b(v & 255, v >> 8 & 255);
		}

		/** A 16-bit length, then the bytes. */
		Out sized(byte[] data) {
			s(data.length);
			write(data, 0, data.length);
			return this;
		}
	}

	static byte[] png(int w, int h, int rgb) throws IOException {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/**
	 * ui.bin and plat.bin: the entry count, then per entry a 16-bit offset counted from just after
	 * itself, then the records.
	 */
	static byte[] indexed(List<byte[]> records) {
		Out out = new Out();
		out.s(records.size());
		int start = 2 + 2 * records.size();
		for (int i = 0; i < records.size(); i++) {
			out.s(start - (2 + 2 * i + 2));
			start += records.get(i).length;
		}
		for (byte[] record : records) {
			out.write(record, 0, record.length);
		}
		return out.toByteArray();
	}

	// Sprite slots in face.bin, with their placeholder sizes and colours.
	static final int SHOT = 0, IMPACT = 1, GRENADE = 2, EXPLOSION = 3, VEHICLE_SHOT = 4, TORCH = 5, DEBRIS = 6,
			ENEMY_SHOT = 7, FAR = 8, NEAR = 9, SOLID = 10, FLOOR = 11, BUSH = 12, CRATE = 13, PRISONER = 14,
			TURRET = 15, SOLDIER = 16, GUNNER = 17, FLYER = 18, POLE = 19;
	static final int[][] SLOTS = { { 6, 3, 0xffff40 }, { 24, 8, 0xffc000 }, { 5, 5, 0x306030 },
			{ 96, 24, 0xff6000 }, { 32, 4, 0xffffa0 }, { 16, 12, 0xff8020 }, { 6, 6, 0x606060 },
			{ 6, 6, 0xff2020 }, { 64, 40, 0x8090b0 }, { 48, 24, 0x507050 }, { 8, 8, 0x806040 },
			{ 8, 8, 0xc0a070 }, { 16, 8, 0x208020 }, { 16, 16, 0xa07030 }, { 45, 20, 0xe0c0a0 },
			{ 84, 19, 0x404850 }, { 48, 96, 0xc03030 }, { 48, 96, 0x9030c0 }, { 48, 96, 0x30a0c0 },
			{ 8, 24, 0x909090 } };

	// Type table rows: slot, frames, box offsets x and y, frame width, frame height, strip width,
	// clip height. Rows 0 to 5 are the ones the code names.
	static final int PISTOL = 0, PISTOL_HIT = 1, GRENADE_ROW = 2, BLAST = 3, VEHICLE = 4, VEHICLE_HIT = 5,
			TORCH_ROW = 6, DEBRIS_ROW = 7, ENEMY_SHOT_ROW = 8;
	static final int[][] ROWS = { { SHOT, 1, 3, 1, 6, 3, 6, 3 }, { IMPACT, 3, 4, 4, 8, 8, 24, 8 },
			{ GRENADE, 1, 2, 2, 5, 5, 5, 5 }, { EXPLOSION, 4, 12, 20, 24, 24, 96, 24 },
			{ VEHICLE_SHOT, 4, 4, 2, 8, 4, 32, 4 }, { IMPACT, 3, 4, 4, 8, 8, 24, 8 },
			{ TORCH, 2, 4, 12, 8, 12, 16, 12 }, { DEBRIS, 1, 3, 3, 6, 6, 6, 6 },
			{ ENEMY_SHOT, 1, 3, 3, 6, 6, 6, 6 } };

	public static void main(String[] args) throws IOException {
		Path dir = Paths.get("src/main/resources");
		Files.write(dir.resolve("ui.bin"), ui());
		Files.write(dir.resolve("face.bin"), face());
		Files.write(dir.resolve("type.bin"), types());
		Files.write(dir.resolve("hero.bin"), hero());
		Files.write(dir.resolve("plan.bin"), vehicle(6, 15, 10, 5, 30, 12, 0xe0e0e0));
		Files.write(dir.resolve("tank.bin"), vehicle(9, 12, 16, 12, 24, 16, 0x607030));
		Files.write(dir.resolve("plat.bin"), indexed(List.of(stage0(), stage1(), stage2(), stage3())));
	}

	static byte[] ui() throws IOException {
		int[][] images = { { 112, 168, 0x303060 }, { 128, 62, 0x604020 }, { 50, 6, 0xffffff }, { 50, 8, 0xffffc0 },
				{ 100, 14, 0xffe080 }, { 77, 17, 0x40c040 }, { 40, 40, 0x505050 } };
		List<byte[]> records = new ArrayList<>();
		for (int[] image : images) {
			records.add(new Out().sized(png(image[0], image[1], image[2])).toByteArray());
		}
		return indexed(records);
	}

	static byte[] face() throws IOException {
		Out out = new Out().s(SLOTS.length);
		for (int i = 0; i < SLOTS.length; i++) {
			out.s(0);
		}
		for (int[] slot : SLOTS) {
			out.sized(png(slot[0], slot[1], slot[2]));
		}
		return out.toByteArray();
	}

	/** One piece showing frame k of state s from a 48 x 96 sheet of 16 x 24 frames. */
	static void enemyFrame(Out out, int ticks, int halfWidth, int height, int[] attack, int s, int k) {
		out.b(ticks, halfWidth, height, attack[0], attack[1], attack[2], attack[3]);
		out.b(1, 8, 24, 8, 0, 24 * (s + 1)).s(8 + 16 * k).s(8 + 48 - 16 * (k + 1));
	}

	/**
	 * An enemy type: its 20 type bytes, then per state its frame count. Frames of state 1 carry the
	 * attack box (melee reach ahead, up, behind, down; or where the shot starts).
	 */
	static void enemy(Out out, int[] type, int halfWidth, int height, int[] attack, int... frames) {
		out.s(0);
		for (int v : type) {
			out.b(v & 255);
		}
		out.b(frames.length);
		for (int s = 0; s < frames.length; s++) {
			out.b(frames[s]);
			for (int k = 0; k < frames[s]; k++) {
				enemyFrame(out, 2, halfWidth, height, attack, s, k);
			}
		}
	}

	static byte[] types() {
		Out out = new Out().s(1 + 8 * ROWS.length).b(ROWS.length);
		for (int[] row : ROWS) {
			out.b(row);
		}
		out.b(3).s(0).s(0).s(0);
		// 0: patrols and charges, melee; holds the dying state the other byte-1 = 0 types borrow.
		enemy(out, new int[] { SOLDIER, 0, 0, 0, 3, 1, 50, 2, 20, 4, 40, 20, -1, -1, 0, 0, 0, 0, 0, 0 }, 8, 24,
				new int[] { 18, 20, 4, 0 }, 2, 3, 1, 3);
		// 1: approaches and shoots; dies with type 0's dying state and one piece of debris.
		enemy(out, new int[] { GUNNER, 0, 1, 1, 3, 0, 60, 1, 25, 2, 90, 30, -1, DEBRIS_ROW, 5, 0, 1, 0,
				ENEMY_SHOT_ROW, PISTOL_HIT }, 8, 24, new int[] { 10, 14, 0, 0 }, 2, 3, 1);
		// 2: flies over the player and drops bombs; vanishes with an explosion and debris.
		enemy(out, new int[] { FLYER, 1, 2, 1, 2, 0, 70, 2, 30, 1, 0, 0, BLAST, DEBRIS_ROW, 0, 3, 1, 1,
				ENEMY_SHOT_ROW, PISTOL_HIT }, 12, 16, new int[] { 0, 0, 0, 0 }, 2, 2, 1);
		return out.toByteArray();
	}

	/** A frame with a 7-byte header and one piece cut from the top left of a w x h sheet. */
	static void frame(Out out, int[] header, int w, int h) {
		out.b(header).b(1);
		out.b(w / 2, h, w / 2, 0).s(w / 2).s(w / 2).s(h);
	}

	static byte[] hero() throws IOException {
		Out out = new Out().sized(png(16, 24, 0x2050e0)).b(44);
		String up = ",5,6,10,11,21,23,29,31,37,39,", down = ",22,24,30,32,38,40,", melee = ",2,7,14,18,26,34,";
		for (int set = 0; set < 44; set++) {
			String key = "," + set + ",";
			int height = set >= 12 && set <= 16 ? 14 : 24;
			// Half width, height, shot (or melee reach) ahead, shot height, reach behind, below.
			int[] header = { 0, 8, height, melee.contains(key) ? 18 : up.contains(key) || down.contains(key) ? 2 : 10,
					up.contains(key) ? 30 : down.contains(key) ? 4 : height * 2 / 3, 4, 2 };
			out.b(2);
			frame(out, header, 16, height);
			frame(out, header, 16, height);
		}
		return out.toByteArray();
	}

	/** plan.bin and tank.bin: every set two frames of one w x h body, the gun at (0, gunY). */
	static byte[] vehicle(int sets, int halfWidth, int height, int gunY, int w, int h, int rgb) throws IOException {
		Out out = new Out().sized(png(w, h, rgb)).b(sets);
		for (int set = 0; set < sets; set++) {
			out.b(2);
			for (int k = 0; k < 2; k++) {
				frame(out, new int[] { 0, halfWidth, height, 0, gunY, 0, 0 }, w, h);
			}
		}
		return out.toByteArray();
	}

	/** Records of one list in a stage, counted as they are added. */
	static class Records extends Out {
		int count;

		Records add(int... values) {
			count++;
			b(values);
			return this;
		}
	}

	/** A stage under construction: its map and the lists plat.bin holds after the tiles. */
	static class Stage {
		final int cols, rows;
		final int[][] tiles;
		final Records front = new Records(), back = new Records(), effects = new Records(), crates = new Records(),
				prisoners = new Records(), turrets = new Records(), enemies = new Records();

		Stage(int cols, int rows) {
			this.cols = cols;
			this.rows = rows;
			tiles = new int[rows][cols];
		}

		/** Fills a block of tiles and draws it with tile art behind the actors. */
		Stage fill(int tile, int col0, int row0, int col1, int row1) {
			for (int row = row0; row <= row1; row++) {
				for (int col = col0; col <= col1; col++) {
					tiles[row][col] = tile;
					scenery(false, col, row, 0, tile == 1 ? SOLID : FLOOR);
				}
			}
			return this;
		}

		Stage scenery(boolean inFront, int x, int y, int transform, int slot) {
			(inFront ? front : back).add(x, y, transform, slot);
			return this;
		}

		byte[] write(int next, int character, int follow, int finished, int rgb, int far, int near, int farY,
				int nearY, int... slots) {
			Out out = new Out().b(cols, rows, next, character, follow, finished, slots.length).b(slots);
			out.b(rgb >> 16, rgb >> 8 & 255, rgb & 255, far, near).s(farY).s(nearY);
			for (int i = 0; i < cols * rows; i += 2) {
				out.b(tiles[i / cols][i % cols] | tiles[(i + 1) / cols][(i + 1) % cols] << 4);
			}
			out.s(back.count).s(back.count + front.count);
			out.write(back.toByteArray(), 0, back.size());
			out.write(front.toByteArray(), 0, front.size());
			for (Records list : new Records[] { effects, crates, prisoners, turrets, enemies }) {
				out.b(list.count);
				out.write(list.toByteArray(), 0, list.size());
			}
			return out.toByteArray();
		}
	}

	/**
	 * On foot, follow camera, next stage 1. Left of the pit: a head-high block, a one-tile ledge and
	 * a prisoner; right of it: a floor-only platform, two stacked crates, a turret, the three enemy
	 * kinds between two one-tile walls and a looping torch.
	 */
	static byte[] stage0() {
		Stage s = new Stage(64, 16);
		s.fill(1, 0, 14, 15, 15).fill(1, 19, 14, 63, 15);
		s.fill(1, 5, 9, 6, 9).fill(1, 8, 13, 10, 13).fill(2, 21, 10, 24, 10);
		s.fill(1, 32, 13, 32, 13).fill(1, 48, 13, 48, 13);
		s.scenery(true, 2, 13, 0, BUSH).scenery(true, 27, 13, 1, BUSH).scenery(true, 44, 5, 2, BUSH);
		s.scenery(false, 12, 3, 3, BUSH).scenery(false, 34, 4, 4, BUSH).scenery(false, 56, 3, 5, BUSH);
		s.scenery(false, 51, 11, 0, POLE);
		s.effects.add(TORCH_ROW, 52, 11);
		// Crates: slot, x, y, hit points, item kind, amount, destruction effect row.
		s.crates.add(CRATE, 26, 9, 2, 0, 100, BLAST).add(CRATE, 26, 5, 2, 2, 3, BLAST);
		s.prisoners.add(PRISONER, 12, 8, 1, 200);
		s.turrets.add(TURRET, 29, 12, 0, ENEMY_SHOT_ROW, PISTOL_HIT, 1);
		s.enemies.add(0, 36, 10).add(2, 40, 13).add(1, 45, 10);
		return s.write(1, 0, 1, 0, 0x6080c0, FAR, NEAR, 40, 88, SHOT, IMPACT, GRENADE, EXPLOSION, TORCH, DEBRIS,
				ENEMY_SHOT, FAR, NEAR, SOLID, FLOOR, BUSH, CRATE, PRISONER, TURRET, SOLDIER, GUNNER, FLYER, POLE);
	}

	/** Airplane, next stage 2: floor and ceiling, and a wall hanging down to the plane's start height. */
	static byte[] stage1() {
		Stage s = new Stage(32, 16);
		s.fill(1, 0, 0, 31, 1).fill(1, 0, 14, 31, 15).fill(1, 12, 2, 12, 8);
		return s.write(2, 1, 0, 0, 0x80a0e0, FAR, 0, 30, 0, VEHICLE_SHOT, IMPACT, EXPLOSION, FAR, SOLID);
	}

	/** Tank, next stage 3: flat ground with a block to jump. */
	static byte[] stage2() {
		Stage s = new Stage(32, 16);
		s.fill(1, 0, 14, 31, 15).fill(1, 20, 13, 21, 13);
		return s.write(3, 2, 0, 0, 0xc0a080, FAR, NEAR, 40, 88, VEHICLE_SHOT, IMPACT, EXPLOSION, FAR, NEAR, SOLID);
	}

	/** On foot, follow camera, finished: a crate and a soldier; clearing it ends the game. */
	static byte[] stage3() {
		Stage s = new Stage(24, 16);
		s.fill(1, 0, 14, 23, 15).fill(1, 23, 12, 23, 13);
		s.crates.add(CRATE, 8, 10, 2, 1, 150, BLAST);
		s.enemies.add(0, 15, 10);
		return s.write(0, 0, 1, 1, 0x402030, FAR, 0, 40, 0, SHOT, IMPACT, GRENADE, EXPLOSION, FAR, SOLID, CRATE,
				SOLDIER);
	}
}
