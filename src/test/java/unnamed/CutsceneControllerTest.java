/*
 * Covers the dialogue runner, path following and the dialog box. The first test feeds keys frame
 * by frame through GameCanvas until the controller reports it is complete, then checks the chosen
 * row. The others advance a LoopPlayer by a set time and count visible tag texts in a DialogBox.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.calridor.shop.ShopGlobals;
import org.junit.Test;

public class CutsceneControllerTest {
	@Test
	public void sectionPlaysItsLinesAndReturnsTheChoice() throws Exception {
		Midp.start();
		// The script is served in UTF-8 with CRLF line ends.
		Midp.serve("/map/test.txt", ("t r Phan mot\r\nend\r\nm b\r\nv Logan|null\r\nt r Xin chao\r\nt l Di thoi\r\n"
				+ "q r Di|O lai\r\nend\r\n").getBytes("UTF-8"));
		CutsceneController dialogue = new CutsceneController(new GameMap());
		dialogue.loadScript("/map/test.txt", 1);
		ShopGlobals.frameTime = 0x1000;
		GameCanvas keys = (GameCanvas) ShopGlobals.inputState;
		int frames = 0;
		boolean done = false;
		// The 2000-frame cap makes a stuck dialogue fail the test instead of hanging it.
		while (!done && frames < 2000) {
			// Down every frame, confirm every 40th: lines end on confirm, the choice takes its
			// second row.
			keys.keyPressed(Canvas.KEY_NUM8);
			if (++frames % 40 == 0) {
				keys.keyPressed(Canvas.KEY_NUM5);
			}
			keys.keyReleased(Canvas.KEY_NUM8);
			keys.keyReleased(Canvas.KEY_NUM5);
			// Latching after the releases still lets the controller see keys pressed and released
			// within the same frame.
			keys.latchKeys();
			done = dialogue.isComplete(0x1000);
		}
		// With a confirm every 40 frames, more than 120 frames means more than three confirms were
		// needed.
		assertTrue("the three lines and the choice take several confirms", frames > 120);
		assertEquals(1, dialogue.getSelectedIndex());
	}

	@Test
	public void pathSegmentsTakeTheirOwnLengthsTime() {
		Node node = new EmptyWidget();
		int speed = 10 << 16;
		LoopPlayer path = new LoopPlayer();
		// Points (0,0), (10,0) and (20,0) at 10 px/s: 0x18000 is 1.5 s, one full segment plus half
		// of the next, so x ends at 15.
		path.start(node, new short[] { 0, 0, 10, 0, 20, 0 }, new int[] { speed, speed, speed }, null, -2, 2, 2, false);
		path.advance(0x18000);
		assertEquals("1.5 s at 10 px/s along two 10 px segments", 15, node.offsetX);
	}

	@Test
	public void dialogueShowsTheSpeakerTag() throws Exception {
		Midp.start();
		DialogBox box = new DialogBox(240, 50);
		box.configure(new String[] { "Tag" }, new String[] { "Xin chao" }, null, true, false);
		int tags = 0;
		// The children form a ring that starts at firstChild.next and stops on getting back to
		// firstChild.
		for (Node child = box.firstChild.next; child != box.firstChild; child = child.next) {
			// Only a visible WrappedText at y 8 counts as the tag row.
			if (child instanceof WrappedText && child.visible && child.offsetY == 8) {
				tags++;
			}
		}
		assertEquals(1, tags);
	}
}
