package stubs.liboncam;

import com.ixlavio.global.model.GiftInfo;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import stubs.servers.FileServer;

/**
 * Stand-in for the server's gifts and points (see ShadowMobileClientAPI, "gifts and points"
 * section): the gifts on offer, each with its price in points and its pack (a zip of animation
 * frames on the file server), each user's balance, the gifts sent (a gift costs the sender its
 * points and is refused when the balance does not cover it) and the points bought. The packs'
 * frames are plain one-colour images made at run time.
 */
public final class Gifts {

	/** One gift sent to a room. */
	public static final class Sent {
		public final int from;
		public final int itemId;
		public final String roomId;

		Sent(int from, int itemId, String roomId) {
			this.from = from;
			this.itemId = itemId;
			this.roomId = roomId;
		}
	}

	private static final Map<Backend, Gifts> byBackend = new WeakHashMap<Backend, Gifts>();

	/** The gifts side of the current server. */
	public static synchronized Gifts get() {
		Gifts g = byBackend.get(Backend.get());
		if (g == null) {
			g = new Gifts();
			byBackend.put(Backend.get(), g);
		}
		return g;
	}

	/** Names, prices and frame colours of the gifts on offer. */
	private static final Object[][] OFFER = {
			{ "rose", 1, Color.RED }, { "heart", 5, Color.PINK }, { "cake", 20, Color.ORANGE }, { "car", 100, Color.BLUE } };

	private final Map<Integer, Integer> balances = new HashMap<Integer, Integer>();
	public final List<Sent> sent = new ArrayList<Sent>();

	/** The gifts on offer; each image is its pack's address on the file server. */
	synchronized List<GiftInfo> gifts() {
		List<GiftInfo> gifts = new ArrayList<GiftInfo>();
		for (int i = 0; i < OFFER.length; i++) {
			String name = (String) OFFER[i][0];
			gifts.add(new GiftInfo(i + 1, (Integer) OFFER[i][1], name,
					"http://" + Backend.host + ":" + Backend.filePort + "/files/gift_" + name + ".zip"));
		}
		return gifts;
	}

	private GiftInfo gift(String itemId) {
		for (GiftInfo g : gifts()) {
			if (String.valueOf(g.item_id).equals(itemId)) {
				return g;
			}
		}
		return null;
	}

	public synchronized int balance(int userId) {
		Integer b = balances.get(userId);
		return b == null ? 0 : b;
	}

	/** Sets a user's points (as the server's records hold them). */
	public synchronized void setBalance(int userId, int points) {
		balances.put(userId, points);
	}

	/** Charges the sender the gift's price; answers {balance before, balance after}, or null when refused. */
	synchronized int[] send(int userId, String itemId, String roomId) {
		GiftInfo gift = gift(itemId);
		int before = balance(userId);
		if (Backend.get().account(userId) == null || gift == null || before < gift.giftPoints) {
			return null;
		}
		balances.put(userId, before - gift.giftPoints);
		sent.add(new Sent(userId, gift.item_id, roomId));
		return new int[] { before, before - gift.giftPoints };
	}

	/** Credits bought points; answers {balance before, balance after}, or null when refused. */
	synchronized int[] credit(int userId, String points, String skuId) {
		int before = balance(userId);
		int added;
		try {
			added = Integer.parseInt(points);
		} catch (NumberFormatException e) {
			return null;
		}
		if (Backend.get().account(userId) == null || added <= 0 || skuId == null || !skuId.endsWith("_" + added + "points")) {
			return null;
		}
		balances.put(userId, before + added);
		return new int[] { before, before + added };
	}

	/** Places each gift's pack on the file server: a zip holding NAME/frameN.png, as the app unpacks it. */
	public void placePacks(FileServer files) throws IOException {
		for (Object[] offer : OFFER) {
			String name = "gift_" + offer[0];
			ByteArrayOutputStream zip = new ByteArrayOutputStream();
			try (ZipOutputStream out = new ZipOutputStream(zip)) {
				for (int frame = 0; frame < 2; frame++) {
					BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
					Color c = frame == 0 ? (Color) offer[2] : ((Color) offer[2]).darker();
					for (int x = 0; x < 8; x++) {
						for (int y = 0; y < 8; y++) {
							image.setRGB(x, y, c.getRGB());
						}
					}
					out.putNextEntry(new ZipEntry(name + "/frame" + frame + ".png"));
					ImageIO.write(image, "png", out);
					out.closeEntry();
				}
			}
			files.put(name + ".zip", zip.toByteArray());
		}
	}
}
