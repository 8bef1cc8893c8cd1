/*
 * Tests PivotingRule solvers and IntDict on small linear programs in dictionary form, where row 0
 * is the objective and every row holds a constant followed by coefficients. Solutions are read as
 * arrays ordered objective value, original variables, then one slack per constraint. Whole solves,
 * single pivots and steps, warm starts and a target basis are checked against the same optimum.
 * Also covered are two-phase solving with MutableIntDict, whose extra auxiliary variable lengthens
 * the solution by one, and the external lp_solve run.
 */
package selreza.intdict;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import selreza.intdict.PivotingRule.Status;
import selreza.util.Q;

public class PivotingRuleTest {

	/** max 3x + 2y s.t. x + y <= 4, x + 3y <= 6, x <= 3 */
	static final int[][] EXAMPLE = { { 0, 3, 2 }, { 4, -1, -1 }, { 6, -1, -3 }, { 3, -1, 0 } };
	/**
	 * At x = 3, y = 1 the objective is 9 + 2 = 11 and all three slacks are 0, since 4 - 3 - 1, 6 -
	 * 3 - 3 and 3 - 3 vanish.
	 */
	static final String OPTIMUM = "[11, 3, 1, 0, 0, 0]";

	static Q q(int num, int den) {
		return new Q(BigInteger.valueOf(num), BigInteger.valueOf(den));
	}

	@Test
	public void solve() {
		IntDict dict = new IntDict(EXAMPLE);
		assertEquals(Status.OPTIMAL, PivotingRule.solve(dict));
		assertEquals(OPTIMUM, Arrays.toString(dict.getSolution()));
		// The slack entries 2, 0 and 1 equal the negated final objective coefficients of x1, x2
		// and x3 in Max 11 - 2 x1 - x3.
		assertEquals("[-11, 0, 0, 2, 0, 1]", Arrays.toString(dict.getDualSolution()));

		BigInteger[][] big = new BigInteger[4][];
		for (int row = 0; row < 4; row++) {
			big[row] = Shared.toBigInteger(EXAMPLE[row]);
		}
		dict = new IntDict(big);
		assertEquals(Status.OPTIMAL, PivotingRule.crissCross(dict, false));
		assertEquals(OPTIMUM, Arrays.toString(dict.getSolution()));

		dict = new IntDict(EXAMPLE);
		assertEquals(Status.OPTIMAL, PivotingRule.simplexPhase(dict, false));
		assertEquals(OPTIMUM, Arrays.toString(dict.getSolution()));

		// -1 - x - y cannot be nonnegative for nonnegative x and y.
		assertEquals(Status.INFEASIBLE, PivotingRule.solve(new IntDict(new int[][] { { 0, 1, 1 }, { -1, -1, -1 } })));
		// x1 = 1 + x - y puts no bound on x, so the objective grows without limit.
		assertEquals(Status.UNBOUNDED, PivotingRule.solve(new IntDict(new int[][] { { 0, 1, 1 }, { 1, 1, -1 } })));
		// Maximizing -x - y subject to 2 <= x + y <= 4 gives -2.
		dict = new IntDict(new int[][] { { 0, -1, -1 }, { 4, -1, -1 }, { -2, 1, 1 } });
		assertEquals(Status.OPTIMAL, PivotingRule.solve(dict));
		assertEquals("-2", dict.getSolution()[0].toString());
	}

	@Test
	public void solveRationalData() {
		// max x/2 + y/3 s.t. x/2 + y <= 3/2, x <= 1, x/3 + y/3 <= 1
		Q[][] tab = { { q(0, 1), q(1, 2), q(1, 3) }, { q(3, 2), q(-1, 2), q(-1, 1) }, { q(1, 1), q(-1, 1), q(0, 1) },
				{ q(1, 1), q(-1, 3), q(-1, 3) } };
		IntDict dict = new IntDict(tab);
		assertEquals(Status.OPTIMAL, PivotingRule.solve(dict));
		// x = 1, y = 1 gives 1/2 + 1/3 = 5/6; the third slack is 1 - 1/3 - 1/3 = 1/3.
		assertEquals("[5/6, 1, 1, 0, 0, 1/3]", Arrays.toString(dict.getSolution()));
		assertEquals("[-5/6, 0, 0, 1/3, 1/3, 0]", Arrays.toString(dict.getDualSolution()));
	}

	@Test
	public void stepByStep() {
		IntDict dict = new IntDict(EXAMPLE);
		// Indices follow the solution order, so this swaps x with x1 and leaves x3 = 3 - 4 = -1:
		// pivot itself does not keep feasibility.
		dict.pivot(1, 3);
		assertEquals("[12, 4, 0, 0, 2, -1]", Arrays.toString(dict.getSolution()));

		dict = new IntDict(new int[][] { { 0, -1, -1 }, { 4, -1, -1 }, { -2, 1, 1 } });
		// At the start x1 = 4 and x2 = -2, so x2 at index 4 is the only negative basic variable.
		assertEquals(4, dict.mostInfeasible());
		assertTrue(dict.quickFix());
		// The fix reaches x = 2, y = 0, x1 = 2, x2 = 0, a feasible point.
		assertEquals("[-2, 2, 0, 2, 0]", Arrays.toString(dict.getSolution()));
		assertTrue(!new IntDict(new int[][] { { 0, 1, 1 }, { -1, -1, -1 } }).quickFix());

		dict = new IntDict(EXAMPLE);
		assertEquals(Status.UNCERTAIN, PivotingRule.crissCrossStep(dict, false));
		assertEquals("[12, 4, 0, 0, 2, -1]", Arrays.toString(dict.getSolution()));
		dict = new IntDict(EXAMPLE);
		assertEquals(Status.UNCERTAIN, PivotingRule.simplexStep(dict, false));
		// A simplex step enters x and picks x3 by the smallest ratio, min(4, 6, 3) = 3, which
		// gives objective 9.
		assertEquals("[9, 3, 0, 1, 3, 0]", Arrays.toString(dict.getSolution()));
	}

	@Test
	public void ignoredVariables() {
		boolean[] ignore = new boolean[6];
		// Index 3 is x1; the same optimum is still reached, and x1's varpos entry is asserted
		// positive.
		ignore[3] = true;
		IntDict dict = new IntDict(EXAMPLE);
		assertEquals(Status.OPTIMAL, PivotingRule.solve(dict, ignore));
		assertEquals(OPTIMUM, Arrays.toString(dict.getSolution()));
		assertTrue(dict.varpos[3] > 0);
	}

	@Test
	public void warmStart() {
		// The point x = 1, y = 1 satisfies all three constraints.
		Q[] start = { Q.ZERO, Q.ONE, Q.ONE, Q.ZERO, Q.ZERO, Q.ZERO };
		IntDict dict = new IntDict(EXAMPLE);
		assertEquals(Status.OPTIMAL, PivotingRule.solve(dict, start, new boolean[6]));
		assertEquals(OPTIMUM, Arrays.toString(dict.getSolution()));

		dict = new IntDict(EXAMPLE);
		assertTrue(dict.pivotToSolution(start, false));
		// Columns with a positive objective coefficient are raised, which reaches the optimum here.
		assertEquals(OPTIMUM, Arrays.toString(dict.getSolution()));
		assertEquals(Status.OPTIMAL, PivotingRule.simplexPhase(dict, false));
		assertEquals(OPTIMUM, Arrays.toString(dict.getSolution()));
		dict = new IntDict(EXAMPLE);
		assertTrue(PivotingRule.pivotToSolution(dict, start, new boolean[6]));
		assertEquals(OPTIMUM, Arrays.toString(dict.getSolution()));

		Q[] infeasible = { Q.ZERO, q(5, 1), Q.ZERO, Q.ZERO, Q.ZERO, Q.ZERO };
		// x = 5 breaks x <= 3, so pivoting to it fails.
		assertTrue(!new IntDict(EXAMPLE).pivotToSolution(infeasible, false));
	}

	@Test
	public void pivotToBasis() {
		IntDict dict = new IntDict(EXAMPLE);
		// The -1 entries fall on x, y and x2, the basic variables of the optimal dictionary, and
		// pivoting there yields OPTIMUM.
		assertTrue(PivotingRule.pivotToBasis(dict, new int[] { 0, -1, -1, 1, -1, 1 }));
		assertEquals(OPTIMUM, Arrays.toString(dict.getSolution()));
	}

	@Test
	public void twoPhase() {
		MutableIntDict dict = new MutableIntDict();
		dict.setObj(new int[] { 0, 3, 2 });
		dict.addCons(new int[] { 4, -1, -1 });
		dict.addCons(new int[] { 6, -1, -3 });
		// -1 + x + y is negative at the origin, so an auxiliary phase must find a feasible start
		// first.
		dict.addCons(new int[] { -1, 1, 1 });
		PivotingRule.simplexAux(dict, false);
		assertEquals(Status.OPTIMAL, PivotingRule.simplexPhase(dict, false));
		// x = 4, y = 0 gives 12 with x3 = -1 + 4 = 3, and the auxiliary variable at index 6 ends
		// at 0; the clone reports the same values.
		assertEquals("[12, 4, 0, 0, 2, 3, 0]", Arrays.toString(dict.getSolution()));
		assertEquals("[12, 4, 0, 0, 2, 3, 0]", Arrays.toString(dict.clone().getSolution()));

		// Feasible only at x=0, y=2, so the auxiliary variable ends basic at 0 and must be pivoted out.
		dict = new MutableIntDict();
		dict.setObj(new int[] { 0, 2, 3 });
		dict.addCons(new int[] { -2, -2, 1 });
		dict.addCons(new int[] { -2, 1, 2 });
		dict.addCons(new int[] { 2, -1, -1 });
		PivotingRule.simplexAux(dict, false);
		assertEquals(Status.OPTIMAL, PivotingRule.simplexPhase(dict, false));
		assertEquals("[6, 0, 2, 0, 2, 0, 0]", Arrays.toString(dict.getSolution()));
	}

	@Test
	@Timeout(60)
	public void lpSolve() throws Exception {
		IntDict dict = new IntDict(EXAMPLE);
		assertEquals(Status.OPTIMAL, PivotingRule.lp_solve_simplex(dict));
		assertEquals(OPTIMUM, Arrays.toString(dict.getSolution()));
		Locale locale = Locale.getDefault();
		try {
			// A German default locale would format decimals with a comma; the model file checked
			// below must still use a point.
			Locale.setDefault(Locale.GERMANY);
			dict = new IntDict(EXAMPLE);
			assertEquals(Status.OPTIMAL, PivotingRule.lp_solve_simplex(dict, new boolean[6]));
		} finally {
			Locale.setDefault(locale);
		}
		assertEquals(OPTIMUM, Arrays.toString(dict.getSolution()));
		// The model file names the original variables x1, x2 and so on, independent of the
		// dictionary's own names.
		assertTrue(Files.readString(Path.of(".pivotingrulejava.lp")).startsWith("max: 3.000000 x1"));

		// max x s.t. 3000 rows x_r = 1 - x: lp_solve prints more than a pipe holds.
		int[][] big = new int[3001][];
		big[0] = new int[] { 0, 1 };
		for (int row = 1; row < big.length; row++) {
			big[row] = new int[] { 1, -1 };
		}
		// The 60-second timeout makes a run blocked on unread output fail instead of hang.
		dict = new IntDict(big);
		assertEquals(Status.OPTIMAL, PivotingRule.lp_solve_simplex(dict));
		assertEquals("1", dict.getSolution()[0].toString());
	}
}
