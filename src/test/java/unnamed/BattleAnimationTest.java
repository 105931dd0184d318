/*
 * Runs a battle animation and a status panel against the real classes. The first test serves
 * DataTool-built backgrounds, scenes and an animation script from an in-memory map through a
 * ResourceSource, loads the script with a pose, builds it into scene layers, and steps it with
 * fixed frame times while checking node offsets. The second test drives the HP display through the
 * Midp frame loop.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.calridor.shop.ShopGlobals;
import org.junit.Test;

import tool.DataTool;

public class BattleAnimationTest {
	@Test
	public void animationScriptMovesItsNodesAndEndsAfterItsWaits() throws Exception {
		// The keys must be the exact paths that the animation, pose and SceneLayers ask for,
		// because the source matches whole strings.
		final Map<String, byte[]> files = new HashMap<String, byte[]>();
		files.put("/map/battlebg.bdb", DataTool.backgrounds(Arrays.asList("bg0.ssf")));
		files.put("/map/bg0.ssf", DataTool.scene(Arrays.asList("group activelayer0", "group activelayer1",
				"group activelayer2", "group activelayer3", "group shadowlayer", "group blanklayer",
				"group flashlayer", "group effectlayer")));
		files.put("/mech/leo/defaultpose.ssf", DataTool.scene(Arrays.asList("group opponent",
				"  group arm x=5 y=-20", "group opponent_info x=-30 y=-10", "group oppshadow",
				"group oppshadow_info x=-30")));
		// The header's target 40,103,-2 comes back from getTargetPosition packed as x in the high
		// 32 bits, y in bits 16 to 31 and -2 as 0xFFFE in the low 16.
		files.put("/mech/test.baf", DataTool.animation(Arrays.asList("header target=40,103,-2 layers=2",
				"curtain 0", "attach opponent bg1", "attach oppshadow bgshadow", "place opponent 50 80 0",
				"wait 0x8000", "move arm 7 -25", "wait 0x8000")));
		ResourceSource source = new ResourceSource() {
			public boolean exists(String path, byte mode) {
				return files.containsKey(path);
			}

			public InputStream open(String path, byte mode) throws IOException {
				// Throws on an unknown path with the path as the message, so a missing resource
				// names itself in the failure.
				if (!files.containsKey(path)) {
					throw new IOException(path);
				}
				return new ByteArrayInputStream(files.get(path));
			}

			public char getSeparator() {
				return '/';
			}
		};

		// As MechPoseLoader and BattleCutscene.commitPose do it, facing left: the target's pose in
		// slot 1, then step by step with the frame time.
		BattleAnimation animator = new BattleAnimation(null, null, source, true);
		animator.load("/mech/test.baf", new String[] { "/mech/leo/defaultpose.ssf", null, null, null, null, null });
		// 40 << 32, plus 103 << 16, plus 0xFFFE for the -2.
		assertEquals(((long) 40 << 32) + (103 << 16) + 0xFFFE, animator.getTargetPosition());
		SceneLayers layers = new SceneLayers(null, null, source, "/map/battlebg.bdb", "/map", (byte) 0, (short) 240);
		BarDrawer curtain = new BarDrawer((short) 240, (short) 60);
		PatternFill flash = new PatternFill();
		flash.setSize((short) 240, (short) 112);
		animator.build(layers, curtain, flash);

		ScenarioLoader graph = animator.getSceneGraph();
		Node opponent = graph.getObject("opponent");
		Node arm = graph.getObject("arm");
		// "attach opponent bg1" hangs the opponent under layer 2, the object the graph knows as
		// bg1.
		assertSame(layers.getLayer((byte) 2), graph.getObject("bg1"));
		// The group at x -50 (mirrored), y 80, plus the member's offset from opponent_info.
		assertEquals((-80 << 16) + 70, opponent.sumOffsetTo(layers.getLayer((byte) 2)));
		// The arm keeps its pose offset x=5 until the script's move runs.
		assertEquals(5, arm.offsetX);
		boolean[] ends = new boolean[5];
		// Each tick is a quarter of the 0x10000 unit, so the two waits of 0x8000 take four ticks
		// and the script reports its end only on the fifth.
		for (int i = 0; i != 5; i++) {
			ends[i] = animator.tick(0x4000);
			if (i == 1) {
				assertTrue(curtain.visible);
				// The curtain slid in from the right to the middle in half a second.
				assertEquals(-180, curtain.offsetX);
				assertEquals(5, arm.offsetX);
			}
		}
		// After the move the arm sits at 7,-25 from the opponent, packed as x << 16 plus y masked
		// to 16 bits.
		assertEquals((7 << 16) + (-25 & 0xFFFF), arm.sumOffsetTo(opponent));
		assertTrue(Arrays.equals(new boolean[] { false, false, false, false, true }, ends));
	}

	/** The status strip's HP slot, shown at 99, rises to 100 and its label follows. */
	@Test
	public void statusStripMovesHpByOnePoint() throws Exception {
		// The panel test runs on the Midp frame loop at 0x1000 per frame.
		Midp.start();
		ShopGlobals.frameTime = 0x1000;
		BattleStatusPanel panel = new BattleStatusPanel(false);
		ShopGlobals.overlayScene.addChild(panel);
		panel.showValues(99, 200, 10, 80, 50, 100, 10, 80, false);
		// The HP label is the panel's second child.
		Node hpLabel = panel.firstChild.next;
		int shownAt99 = hpLabel.getWidth();
		panel.animateValues(100, 10, 50, 10);
		// Forty frames give the rise from 99 to 100 time to finish before the width is measured.
		for (int frame = 0; frame != 40; frame++) {
			Midp.frame();
		}
		panel.release();
		// "100/200" is wider than "99/200".
		assertTrue(hpLabel.getWidth() > shownAt99);
	}
}
