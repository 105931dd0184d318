/*
 * Builds scene files with DataTool.scene from indented text lines and checks that SceneLoader
 * turns them into named nodes with the right types, offsets and parents. Indentation sets the
 * parent, and a name of "-" keeps a node out of the lookup. The second test feeds the loader a
 * stream that returns one byte per read, so the loader must read until each record is whole.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

import tool.DataTool;

public class SceneLoaderTest {
	@Test
	public void sceneFileFromTheDataToolGivesItsNamedNodes() throws Exception {
		byte[] ssf = DataTool.scene(Arrays.asList(
				"group top x=5 y=-7",
				"  text label x=3 y=4 font=-1 text=\"Hello there\"",
				"  group - x=1",
				"    line edge x=2 y=2 dx=10 color=FFFFFF",
				"view box x=20 y=30 cx=2 w=50 h=40",
				"  group inside x=6 y=8",
				"group bottom y=300 flags=0x80"));
		SceneLoader loader = new SceneLoader();
		loader.load(new ByteArrayInputStream(ssf), new ResourceReader(null, null, new ResourceLocator(), "/pattern"),
				new EntityReader());

		// Each node's x and y from the source line become its offsetX and offsetY.
		Node top = loader.get("top");
		assertTrue(top instanceof EmptyWidget);
		assertEquals(5, top.offsetX);
		assertEquals(-7, top.offsetY);
		assertTrue(loader.get("label") instanceof WrappedText);
		assertEquals(3, loader.get("label").offsetX);
		Node edge = loader.get("edge");
		assertTrue(edge instanceof LineNode);
		// A line node's width comes from its dx of 10.
		assertEquals(10, edge.getWidth());
		// sumOffsetTo packs x into the high 16 bits and y into the low. For example, label at 3,4
		// directly under top gives 0x00030004.
		assertEquals(0x00030004, loader.get("label").sumOffsetTo(top));
		// edge sits at x 2 inside the unnamed group at x 1, so it is 3 across and 2 down from top.
		assertEquals((3 << 16) + 2, edge.sumOffsetTo(top));
		ClippedView box = (ClippedView) loader.get("box");
		assertEquals(50, box.getWidth());
		// A view's cx of 2 shifts its content: inside at 6,8 measures 6 - 2 = 4 and 8 from box.
		assertEquals("in the view's content", (4 << 16) + 8, loader.get("inside").sumOffsetTo(box));
		// Flags default to 0xC0, visible and enabled; 0x80 keeps the node visible and leaves it
		// disabled.
		assertEquals(true, loader.get("bottom").visible);
		assertEquals(false, loader.get("bottom").enabled);
		// keys lists the names in file order, without the unnamed "-" group.
		assertEquals(Arrays.asList("top", "label", "edge", "box", "inside", "bottom"), Arrays.asList(loader.keys()));
	}

	@Test
	public void recordsReadWholeFromAStreamThatGivesOneByteARead() throws Exception {
		byte[] ssf = DataTool.scene(Arrays.asList(
				"text label font=-1 colors=FF0000,00FF00 text=\"Hi\"",
				"tiles map cols=4 rows=3 cells=1,2,3,4,5,6,7,8,9,10,11,12",
				"group after x=9"));
		// As a packed stream can: each read of an array gives one byte.
		FilterInputStream trickle = new FilterInputStream(new ByteArrayInputStream(ssf)) {
			public int read(byte[] b, int off, int len) throws IOException {
				// Caps every array read at one byte, however much the caller asks for.
				return super.read(b, off, Math.min(len, 1));
			}
		};
		SceneLoader loader = new SceneLoader();
		loader.load(trickle, new ResourceReader(null, null, new ResourceLocator(), "/pattern"), new EntityReader());

		// Cell 11 of twelve holds 12. The group after the tile layer reading x 9 shows the loader
		// stayed aligned past that record.
		assertEquals(12, ((TileLayer) loader.get("map")).tileMap[11]);
		assertEquals(9, loader.get("after").offsetX);
	}
}
