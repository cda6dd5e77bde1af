/*
 * Robolectric tests of FocusNavPlanner with two stacked nodes, where the lower node is given the
 * upper one as its NORTH neighbour. One test copies both nodes into a FocusNodeArray and expects
 * the contexts read back to be 0 and 1, in the order the planner's list gave them, with the
 * neighbour returned as its context. The other expects getNeighbor and getNeighbors to return the
 * neighbour that was set and null for a side that was not.
 */
package com.ixverix.javautilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FocusNavPlannerTest {
	@Test
	public void nodesReadBackFromTheArraysKeepTheirContexts() {
		FocusNavPlanner.FocusNode top = new FocusNavPlanner.FocusNode(new FocusNavPlanner.FocusRect(0, 0, 10, 10));
		FocusNavPlanner.FocusNode bottom = new FocusNavPlanner.FocusNode(new FocusNavPlanner.FocusRect(0, 10, 10, 20));
		// The planner is built and then dropped; the asserts below expect that building it alone
		// gives top context 0 and bottom context 1, their places in the list.
		new FocusNavPlanner(Arrays.asList(top, bottom));
		bottom.setNeighbor(FocusNavPlanner.FocusNode.Neighbor.NORTH, top);

		FocusNavPlanner.FocusNodeArray array = new FocusNavPlanner.FocusNodeArray();
		// The array is sized for two before any setAt.
		array.prepare(2);
		array.setAt(0, top);
		array.setAt(1, bottom);

		assertEquals(0, array.getAt(0).getContext());
		assertEquals(1, array.getAt(1).getContext());
		// The neighbour comes back as a context, 0 for top, not as the node itself.
		assertEquals(0, array.getAt(1).getNeighborContext(FocusNavPlanner.FocusNode.Neighbor.NORTH));
	}

	@Test
	public void aSideWithoutANeighborGivesNull() {
		FocusNavPlanner.FocusNode top = new FocusNavPlanner.FocusNode(new FocusNavPlanner.FocusRect(0, 0, 10, 10));
		FocusNavPlanner.FocusNode bottom = new FocusNavPlanner.FocusNode(new FocusNavPlanner.FocusRect(0, 10, 10, 20));
		FocusNavPlanner planner = new FocusNavPlanner(Arrays.asList(top, bottom));
		bottom.setNeighbor(FocusNavPlanner.FocusNode.Neighbor.NORTH, top);
		bottom.setOwner(planner);

		assertSame(top, bottom.getNeighbor(FocusNavPlanner.FocusNode.Neighbor.NORTH));
		assertNull(bottom.getNeighbor(FocusNavPlanner.FocusNode.Neighbor.SOUTH));
		FocusNavPlanner.FocusNode[] neighbors = bottom.getNeighbors();
		// The asserts expect getNeighbors to hold NORTH at index 0 and SOUTH at index 1.
		assertSame(top, neighbors[0]);
		assertNull(neighbors[1]);
	}
}
