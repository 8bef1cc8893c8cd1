/*
 * Runs a linear-programming dictionary tool either in one shot or as an interactive shell. With a
 * leading "solve" argument, main loads each remaining argument as a constraint or a maximization
 * objective and prints the criss-cross result at once; otherwise run reads commands from standard
 * input. Each command that edits the dictionary first calls backup, which pushes a clone onto
 * history, and calls abort if the edit fails, so a rejected command leaves both the dictionary and
 * the redo stack unchanged. undo and redo swap whole TextDict objects between the two stacks
 * rather than reversing single edits.
 */
package selreza.intdict;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Stack;

public class CommandLineSimplex {
	public static void main(String[] args) {
		CommandLineSimplex cls = new CommandLineSimplex();
		boolean solve = false;
		// idx skips the leading "solve" keyword so that it is not parsed as an objective.
		int idx = 0;
		if( args.length > 0 && args[0].equals("solve") ) {
			idx = 1;
			solve = true;
		}
		// Any argument that Shared.isConstraint rejects goes to addMax; the boolean results of
		// addCons and addMax are not checked in this path, unlike in the interactive commands.
		for (int i = idx; i < args.length; i++) {
			if( Shared.isConstraint(args[i]) )
				cls.dict.addCons(args[i]);
			else
				cls.dict.addMax(args[i]);
		}
		if( solve ) {
			// Prints the criss-cross result first, then the dictionary as that call left it.
			System.out.println(PivotingRule.crissCross(cls.dict.dict, false) + "\n" + cls.dict);
		} else {
			cls.run();
		}
	}
	/**
	 * The current dictionary; undo, redo and clear replace this reference instead of editing it,
	 * so the objects kept on the stacks stay intact.
	 */
	TextDict dict = new TextDict();
	boolean debug = false;
	
	/**
	 * history holds the states before each change and future holds the states that were undone;
	 * the top of each stack is the most recent.
	 */
	Stack<TextDict> history = new Stack<TextDict>();
	Stack<TextDict> future = new Stack<TextDict>();
	
	/**
	 * A clone is needed because commands edit dict in place. Clearing future means that any new
	 * change discards the pending redos.
	 */
	void backup() {
		history.add(dict.clone());
		future.clear();
	}
	
	/**
	 * Rolls back the backup taken for a failed command. Clearing future afterwards drops the
	 * failed state that undo just pushed, so redo cannot bring it back. Returns false only when
	 * history is empty.
	 */
	boolean abort() {
		if( !undo() ) return false;
		future.clear();
		return true;
	}
	
	/**
	 * The current dict goes onto future so that redo can restore it.
	 */
	boolean undo() {
		if( history.isEmpty() ) return false;
		future.push(dict);
		dict = history.pop();
		return true;
	}
	
	/**
	 * Mirrors undo: the current dict goes back onto history before the redone state is popped.
	 */
	boolean redo() {
		if( future.isEmpty() ) return false;
		history.push(dict);
		dict = future.pop();
		return true;
	}
	
	void run() {
		try {
			System.out.println("Integer Pivoting Commandline Tool v0.2, Aug 31 2009\n"
					+ "Author: Jane Doe\n"
					+ "For instructions, type: help");
			boolean running = true;
			BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
			while( running ) {
				if( debug ) {
					dict.dump();
					System.out.println();
				}
				// Adds a separating blank line once the dictionary has an objective or more than
				// one tableau row.
				if ( dict.obj || dict.dict.tab.length > 1 )
				System.out.println();
				System.out.println(dict);
				String line, command;
				do {
					System.out.print("> ");
					line = input.readLine();
					
					// End of input, where readLine returns null, is handled as "quit" so the loop
					// ends.
					if( line == null ) {
						System.out.println();
						line = "quit";
					}
					
					line = line.trim();
					
					// The first space separates the command word from its arguments. For example,
					// "pivot x1  s2" gives command "pivot" and line "x1  s2".
					int cmdidx = line.indexOf(' ');
					if( cmdidx == -1 ) {
						command = line;
						line = "";
					} else {
						command = line.substring(0, cmdidx);
						line = line.substring(cmdidx).trim();
					}
				} while( command.equals("") );
				
				if( command.equals("quit") || command.equals("exit") ) {
					System.out.println("bye!");
					running = false;
				} else if( command.equals("add") ) {
					// The backup is taken once, before the loop, so a parse failure rolls back
					// every constraint added by this command. In "add x<1, ?, y<2", the already
					// added "x<1" is removed again and "y<2" is never tried.
					backup();
					for (String con : line.split(",") ) {
						if( !dict.addCons(con) ) {
							System.out.println("Could not parse constraint: \"" + con + "\"");
							abort();
							break;
						}
					}
				} else if( command.equals("clear") ) {
					// Taking a backup first makes clear undoable.
					backup();
					dict = new TextDict();
				} else if( command.equals("debug") ) {
					// The debug flag is not part of the dictionary, so undo does not switch it
					// back.
					debug = !debug;
					System.out.println("Debug flag set to " + debug);
				} else if( command.equals("del") ) {
					backup();
					if( !dict.deleteVar(line) ) {
						System.out.println("Unknown variable \"" + line + "\"");
						abort();
					}
				} else if( command.equals("max") ) {
					backup();
					if( !dict.addMax(line) ) {
						System.out.println("Could not parse objective function \"" + line + "\"");
						abort();
					}
				} else if( command.equals("min") ) {
					backup();
					if( !dict.addMin(line) ) {
						System.out.println("Could not parse objective function \"" + line + "\"");
						abort();
					}
				} else if( command.equals("ren") ) {
					// Splits on runs of spaces. The count check comes before backup, and continue
					// restarts the outer loop, which prints the dictionary again without adding a
					// history entry.
					String[] parts = line.split(" +");
					if( parts.length != 2 ) {
						System.out.println("Rename requires exactly two variable names");
						continue;
					}
					backup();
					if( !dict.rename(parts[0], parts[1]) ) {
						System.out.println("Could not rename \"" + parts[0] + "\" to \"" + parts[1] + "\"");
						abort();
					}
				} else if( command.equals("solve") ) {
					// Backing up before solving lets undo return to the dictionary as it was
					// before the criss-cross call.
					backup();
					System.out.println("\n" + PivotingRule.crissCross(dict.dict, false));
				} else if( command.equals("pivot") ) {
					String[] parts = line.split(" +");
					if( parts.length != 2 ) {
						System.out.println("pivot requires exactly two variable names");
						continue;
					}
					backup();
					if( !dict.pivot(parts[0], parts[1]) ) {
						System.out.println("Could not pivot \"" + parts[0] + "\" and \"" + parts[1] + "\"");
						abort();
					}
				} else if( command.equals("undo") ) {
					// undo and redo take no backup; they only move states between the two stacks.
					if( !undo() ) {
						System.out.println("\nNo further undos available.");
					}
				} else if( command.equals("redo") ) {
					if( !redo() ) {
						System.out.println("\nNo further redos available.");
					}
				} else if( command.equals("help") ) {
					System.out.println();
					// An empty argument lists the commands; any other argument is looked up as a
					// topic.
					if( line.equals("") ) {
						System.out.println("Known commands are: add clear del exit help max pivot quit redo ren solve undo"
								+ "\nFor specific help, type: help <topic>");
					} else if( line.equals("add") ) {
						System.out.println("Syntax: add <constraint> [, <constraint>]*\n"
								+ "Adds a new row to the dictionary for each of the given constraints.\n"
								+ "<constraint> has to be two linear expressions sepated by one of {<,>,=}");
					} else if( line.equals("clear") ) {
						System.out.println("Syntax: clear\n"
								+ "Empties the dictionary of all contraints and variables.");
					} else if( line.equals("debug") ) {
						System.out.println("Syntax: debug\n"
								+ "Toggles debug-mode that displays all the underlying data-structures in raw form.");
					} else if( line.equals("del") ) {
						System.out.println("Syntax: del <varname>\n"
								+ "Deletes a row or column from the dictionary.\n"
								+ "If the given variable is on the right-hand side, the corresponding row will be deleted,"
								+ " otherwise the corresponding column.");
					} else if( line.equals("exit") ) {
						System.out.println("Syntax: exit\n"
								+ "Quits the program.");
					} else if( line.equals("help") ) {
						System.out.println("Syntax: help [<topic>]\n"
								+ "Displays a helpful message.");
					} else if( line.equals("max") ) {
						System.out.println("Syntax: max <expression>\n"
								+ "Sets the objective function to maximize the given expresion.");
					} else if( line.equals("min") ) {
						System.out.println("Syntax: min <expression>\n"
								+ "Sets the objective function to minimize the given expresion.");
					} else if( line.equals("pivot") ) {
						System.out.println("Syntax: pivot <varname1> <varname2>\n"
								+ "Pivots the given variables, rephrasing the dictionary to the new basis.\n"
								+ "One variable has to be from the lefthand side, the other from the righthand side.");
					} else if( line.equals("quit") ) {
						System.out.println("Syntax: quit\n"
								+ "Exits the program.");
					} else if( line.equals("redo") ) {
						System.out.println("Syntax: redo\n"
								+ "Redoes a priviously undone command.");
					} else if( line.equals("ren") ) {
						System.out.println("Syntax: ren <oldvarname> <newvarname>\n"
								+ "Renames a variable.  <newvarname> cannot be equal to an existing variable name.");
					} else if( line.equals("solve") ) {
						System.out.println("Syntax: solve\n"
								+ "Pivots the dictionary towards an optimal solution, until one such is reached,\n"
								+ "or a primal or dual infeasibility is detected.");
					} else if( line.equals("undo") ) {
						System.out.println("Syntax: undo\n"
								+ "Undoes the last executed command.");
					} else {
						System.out.println("Unknown topic: \"" + line + "\"\n"
								+ "Known topics are: add clear del exit help max pivot quit redo ren solve undo");
					}
				} else {
					System.out.println("Unknown command: \"" + command + "\".  For known commands, type: help");
				}
			}
		} catch (IOException e) {
			// A read failure on standard input is rethrown unchecked and ends run.
			throw new RuntimeException(e);
		}
			
	}

}
