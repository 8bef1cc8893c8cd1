/*
 * Runs CommandLineSimplex.main end to end by swapping System.in and System.out, feeding it
 * scripted command lines or one-shot arguments, and comparing the printed dictionaries and
 * messages. main captures all output of one run. session builds on it and splits that output at
 * each prompt, so tests can check the response to each command by index. The tests cover building
 * a dictionary, solving, pivoting, deleting, renaming, undo and redo, help, debug and quitting.
 * Rejected commands are expected to reprint the unchanged dictionary after their message.
 */
package selreza.intdict;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

public class CommandLineSimplexTest {

	static final String EXAMPLE = "Max 0 + 3 x + 2 y\ns.t.\nx1 = 4 - x - y\nx2 = 6 - x - 3 y\nx3 = 3 - x\n";

	/** Runs main with the given input lines on System.in and returns what it prints, pivot counters left out. */
	static String main(String input, String... args) {
		// The real streams are saved so the finally block can put them back even if main throws;
		// otherwise later tests would read the byte buffer.
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try {
			System.setIn(new ByteArrayInputStream(input.getBytes()));
			System.setOut(new PrintStream(buf, true));
			CommandLineSimplex.main(args);
		} finally {
			System.setIn(in);
			System.setOut(out);
		}
		// Counters printed as digits ending in a carriage return are removed, so the assertions
		// hold whatever number of pivots a run makes.
		return buf.toString().replaceAll("\\d+\r", "");
	}

	/** What the prompt prints after each command; index 0 is the banner. */
	static String[] session(String... commands) {
		// Splitting on newline plus prompt puts the response to the n-th command at index n; a
		// command that prints nothing yields an empty element, as clear does in deleteRenameClear.
		return main(String.join("\n", commands) + "\n").split("\n> ", -1);
	}

	@Test
	public void oneShotSolve() {
		// In one-shot form the objective and constraints come as arguments; each "<" constraint
		// becomes a slack row, and the optimum is x = 3, y = 1 with value 11.
		assertEquals("OPTIMAL\nMax 11 - 2 x1 - x3\ns.t.\nx = 3 - x3\nx2 = 0 + 3 x1 - 2 x3\ny = 1 - x1 + x3\n\n",
				main("", "solve", "3x+2y", "x+y<4", "x+3y<6", "x<3"));
	}

	@Test
	public void buildDictionary() {
		String[] out = session("min x+y", "add x+y>2, 2x - y > 1", "add x+y=4", "add x+y = 4", "add 2x+2y=5",
				"add x+y", "add x<=3", "max x<3", "max 2 x - y + 4");
		assertEquals("\nMin 0 + x + y\n", out[1]);
		assertEquals("\nMin 0 + x + y\ns.t.\nx1 = -2 + x + y\nx2 = -1 + 2 x - y\n", out[2]);
		// The equality x+y=4 eliminates x = 4 - y, so x1 = -2 + x + y becomes 2 and x2 = -1 + 2(4
		// - y) - y becomes 7 - 3y, with objective 4.
		String pivoted = "\nMin 4\ns.t.\nx1 = 2\nx2 = 7 - 3 y\nx = 4 - y\n";
		assertEquals(pivoted, out[3]);
		// Each rejected command prints its message and then the same dictionary, since nothing was
		// changed.
		assertEquals("Constraint is implied by the other contraints; ignoring constraint \"x+y = 4\"\n" + pivoted, out[4]);
		assertEquals("System would be overdetermined without a solution; ignoring constraint \"2x+2y=5\"\n" + pivoted, out[5]);
		assertEquals("Could not parse constraint: \"x+y\"\n" + pivoted, out[6]);
		assertEquals("Could not parse constraint: \"x<=3\"\n" + pivoted, out[7]);
		assertEquals("Could not parse objective function \"x<3\"\n" + pivoted, out[8]);
		// The new objective is rewritten over the nonbasic y: 2(4 - y) - y + 4 = 12 - 3y.
		assertTrue(out[9].startsWith("\nMax 12 - 3 y\n"), out[9]);
	}

	@Test
	public void solveStatuses() {
		// The second problem is infeasible because x - y > 6 forces x > 6 against x + y < 4; the
		// third is unbounded since raising y lets x grow in x - y < 1.
		String[] out = session("max 3x+2y", "add x+y<4, x+3y<6, x<3", "solve", "clear",
				"max x+y", "add x+y<4, x-y>6", "solve", "clear", "max x", "add x-y<1", "solve");
		assertEquals("\n" + EXAMPLE, out[2]);
		assertTrue(out[3].startsWith("\nOPTIMAL\n\nMax 11 - 2 x1 - x3\n"), out[3]);
		assertTrue(out[7].startsWith("\nINFEASIBLE\n"), out[7]);
		assertTrue(out[11].startsWith("\nUNBOUNDED\n"), out[11]);
	}

	@Test
	public void pivot() {
		String[] out = session("max 3x+2y", "add x+y<4, x+3y<6, x<3", "pivot x x1", "pivot x", "pivot x q", "pivot x1 y");
		// Swapping x and x1 gives x = 4 - x1 - y, objective 3(4 - x1 - y) + 2y = 12 - 3x1 - y, and
		// x3 = 3 - x = -1 + x1 + y.
		String pivoted = "\nMax 12 - 3 x1 - y\ns.t.\nx = 4 - x1 - y\nx2 = 2 + x1 - 2 y\nx3 = -1 + x1 + y\n";
		assertEquals(pivoted, out[3]);
		assertEquals("pivot requires exactly two variable names\n" + pivoted, out[4]);
		assertEquals("Unknown variable q\nCould not pivot \"x\" and \"q\"\n" + pivoted, out[5]);
		assertEquals("Cannot pivot those\nCould not pivot \"x1\" and \"y\"\n" + pivoted, out[6]);
	}

	@Test
	public void deleteRenameClear() {
		String[] out = session("max 3x+2y", "add x+y<4, x+3y<6, x<3", "del x1", "del y", "del q",
				"ren x z", "ren x", "ren q w", "ren z x2", "clear");
		// Deleting a basic variable drops its row.
		assertEquals("\nMax 0 + 3 x + 2 y\ns.t.\nx2 = 6 - x - 3 y\nx3 = 3 - x\n", out[3]);
		String renamed = "\nMax 0 + 3 z\ns.t.\nx2 = 6 - z\nx3 = 3 - z\n";
		// Deleting a nonbasic variable drops its column from the objective and from every row.
		assertEquals("\nMax 0 + 3 x\ns.t.\nx2 = 6 - x\nx3 = 3 - x\n", out[4]);
		assertTrue(out[5].startsWith("Unknown variable \"q\"\n"), out[5]);
		assertEquals(renamed, out[6]);
		assertEquals("Rename requires exactly two variable names\n" + renamed, out[7]);
		assertEquals("q is unknown\nCould not rename \"q\" to \"w\"\n" + renamed, out[8]);
		assertEquals("x2 already exists\nCould not rename \"z\" to \"x2\"\n" + renamed, out[9]);
		assertEquals("", out[10]);
	}

	@Test
	public void undoRedo() {
		String[] out = session("undo", "max x", "add x<3", "undo", "redo", "redo", "undo", "add x<=3", "redo");
		assertTrue(out[1].startsWith("\nNo further undos available.\n"), out[1]);
		assertEquals("\nMax 0 + x\n", out[4]);
		assertEquals("\nMax 0 + x\ns.t.\nx1 = 3 - x\n", out[5]);
		assertTrue(out[6].startsWith("\nNo further redos available.\n"), out[6]);
		// After the undo, the rejected "add x<=3" still leaves no redo available, and the
		// dictionary stays at Max 0 + x.
		assertTrue(out[9].startsWith("\nNo further redos available.\n\nMax 0 + x\n"), out[9]);
	}

	@Test
	public void helpDebugQuit() {
		String[] out = session("help", "help undo", "help foo", "debug", "debug", "quit");
		assertTrue(out[1].startsWith("\nKnown commands are: add clear del exit help"), out[1]);
		assertTrue(out[2].startsWith("\nSyntax: undo\nUndoes the last executed command.\n"), out[2]);
		assertTrue(out[3].startsWith("\nUnknown topic: \"foo\"\n"), out[3]);
		assertTrue(out[4].startsWith("Debug flag set to true\n") && out[4].contains("lastcoef = 1"), out[4]);
		assertEquals("Debug flag set to false\n", out[5]);
		assertEquals("bye!\n", out[6]);
		assertTrue(main("exit\n").endsWith("> bye!\n"));
		// On end of input the prompt is followed by a newline before the farewell.
		assertTrue(main("").endsWith("> \nbye!\n"));
	}
}
