/*
 * Drives pivoting algorithms over an integer dictionary whose row 0 is the objective and whose
 * column 0 holds the constants, and whose varpos array marks each variable as basic (negative, in
 * row -varpos) or non-basic (positive, in column varpos). The two families are least-index primal
 * simplex, which is meaningful only when every constant is non-negative, and least-index
 * criss-cross, which needs no feasible start; each has a variant that takes a boolean array of
 * variables to skip. The solve entry points choose between them, in some cases after presolve
 * moves ignored variables, after pivotToSolution walks from a given point, or after an external
 * lp_solve run suggests a basis. Step methods return UNCERTAIN after each pivot, and the loop
 * methods call them again until another status appears. Every method changes the passed dictionary
 * in place through its pivot method.
 */
package selreza.intdict;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Locale;

import selreza.util.Q;

public class PivotingRule {

    /**
     * Outcome of a run or a step: UNCERTAIN means a step pivoted and must be called again, and the
     * other three end the run; INFEASIBLE and UNBOUNDED are reported as soon as a single row or
     * column proves them.
     */
    static public enum Status {
        INFEASIBLE, OPTIMAL, UNBOUNDED, UNCERTAIN
    };

    /**
     * Branches on dict.quickFix(): when it returns true the primal simplex runs directly,
     * otherwise criss-cross runs, which can start from a dictionary with negative constants.
     */
    static public Status solve(IntDict dict) {
        if (dict.quickFix()) {
            return simplexPhase(dict, false);
        } else {
            return crissCross(dict, false);
        }
    }

    /**
     * Repeats crissCrossStep until it returns a final status; each step makes at most one pivot.
     */
    static public Status crissCross(IntDict dict, boolean verbose) {
        for (;;) {
            Status res = crissCrossStep(dict, verbose);
            if (res != Status.UNCERTAIN)
                return res;
        }
    }

    /**
     * One least-index criss-cross step: scans variables by increasing index and reacts to the
     * first one that is infeasible. A basic variable with a negative constant is primal
     * infeasible; a non-basic variable with a positive objective coefficient is dual infeasible.
     * The lowest-index variable that can swap with it is pivoted, and if none exists, that row or
     * column proves the final status.
     */
    static public Status crissCrossStep(IntDict dict, boolean verbose) {
        for (int var = 1; var < dict.varpos.length; var++) {
            if (dict.varpos[var] < 0) {
                // variable is basic
                int row = -dict.varpos[var];
                // The row reads x_var = tab[row][0] + sum of tab[row][c] x_c with every x_c >= 0,
                // so a negative constant can only be lifted by a variable with a positive
                // coefficient.
                if (dict.tab[row][0].signum() < 0) {
                    if (verbose) {
                        System.out.println("x" + var + " is primal infeasible");
                    }
                    // variable is primal infeasible
                    for (int piv = 1; piv < dict.varpos.length; piv++) {
                        if (dict.varpos[piv] > 0) {
                            // variable is non-basic
                            int col = dict.varpos[piv];
                            if (dict.tab[row][col].signum() > 0) {
                                if (verbose) {
                                    System.out.println("x" + piv + " alleviates");
                                }
                                // variable alleviates the infeasibility
                                dict.pivot(piv, var);
                                return Status.UNCERTAIN;
                            }
                        }
                    }
                    // No positive coefficient in this row means x_var equals a negative constant
                    // plus non-positive terms, so no non-negative point satisfies it; example: x3
                    // = -2 - x1 - 4 x2.
                    return Status.INFEASIBLE;
                }
            } else {
                // variable is non-basic
                int col = dict.varpos[var];
                // A positive objective coefficient means increasing this non-basic variable raises
                // the objective.
                if (dict.tab[0][col].signum() > 0) {
                    if (verbose) {
                        System.out.println("x" + var + " is dual infeasible");
                    }
                    // variable is dual infeasible
                    for (int piv = 1; piv < dict.varpos.length; piv++) {
                        if (dict.varpos[piv] < 0) {
                            // variable is basic
                            int row = -dict.varpos[piv];
                            if (dict.tab[row][col].signum() < 0) {
                                if (verbose) {
                                    System.out.println("x" + piv + " alleviates");
                                }
                                // variable alleviates the infeasibility
                                dict.pivot(var, piv);
                                return Status.UNCERTAIN;
                            }
                        }
                    }
                    // No basic row decreases as this variable grows, so it can rise without limit
                    // while the objective keeps increasing.
                    return Status.UNBOUNDED;
                }
            }
        }
        // Reached only when every variable passed both tests: all constants are non-negative and
        // all objective coefficients are non-positive.
        return Status.OPTIMAL;
    }

    // return false if an ignored variable cannot be pivoted out of the way
    static boolean presolve(IntDict dict, boolean[] ignore) {
        for (int r = 1; r < dict.ROWS; r++)
            if (ignore[dict.rowvar[r]]) {
                int c;
                for (c = 1; c < dict.COLS; c++)
                    if (dict.colvar[c] < dict.COLS && dict.tab[r][c].signum() != 0) {
                        dict.pivot(dict.colvar[c], dict.rowvar[r]);
                        break;
                    }
                if (c >= dict.COLS)
                    return false;
            }
        for (int c = 1; c < dict.COLS; c++)
            if (dict.colvar[c] < dict.COLS && ignore[dict.colvar[c]]) {
                int r;
                for (r = 1; r < dict.ROWS; r++)
                    if (dict.rowvar[r] >= dict.COLS && !ignore[dict.rowvar[r]] && dict.tab[r][c].signum() != 0) {
                        dict.pivot(dict.colvar[c], dict.rowvar[r]);
                        break;
                    }
                if (r >= dict.ROWS)
                    return false;
            }
        return true;
    }

    /**
     * Starts from a known point sol: when pivotToSolution succeeds, simplex continues from the
     * dictionary it reached, otherwise criss-cross runs because it needs no feasible start; both
     * skip the ignored variables.
     */
    static public Status solve(IntDict dict, Q[] sol, boolean[] ignore) {
        if (pivotToSolution(dict, sol, ignore))
            return simplexPhase(dict, ignore);
        else
            return crissCross(dict, ignore);
    }

    /**
     * After presolve, chooses the method by scanning the constants of rows 1 onward, including
     * rows of ignored variables: any negative constant means the basic solution is not primal
     * feasible, so criss-cross is used; otherwise simplex runs.
     */
    static public Status solve(IntDict dict, boolean[] ignore) {
        presolve(dict, ignore);
        for (int row = 1; row < dict.ROWS; row++)
            if (dict.tab[row][0].signum() < 0) {
                System.out.println("crissCross " + dict.ROWS + " x " + dict.COLS);
                return crissCross(dict, ignore);
            }
        System.out.println("simplexPhase");
        return simplexPhase(dict, ignore);
    }

    /**
     * Same loop as crissCross(dict, verbose), driving the step that skips flagged variables.
     */
    static public Status crissCross(IntDict dict, boolean[] fix) {
        for (;;) {
            Status res = crissCrossStep(dict, fix);
            if (res != Status.UNCERTAIN)
                return res;
        }
    }

    /**
     * Same least-index criss-cross step, except that flagged variables are never tested for
     * infeasibility and never chosen as pivot partners, so the final status holds only with
     * respect to the unflagged variables.
     */
    static public Status crissCrossStep(IntDict dict, boolean[] fix) {
        for (int var = 1; var < dict.varpos.length; var++) {
            if (fix[var])
                continue;
            if (dict.varpos[var] < 0) {
                // variable is basic
                int row = -dict.varpos[var];
                if (dict.tab[row][0].signum() < 0) {
                    // variable is primal infeasible
                    for (int piv = 1; piv < dict.varpos.length; piv++) {
                        if (dict.varpos[piv] > 0 && !fix[piv]) {
                            // variable is non-basic
                            int col = dict.varpos[piv];
                            if (dict.tab[row][col].signum() > 0) {
                                // variable alleviates the infeasibility
                                dict.pivot(piv, var);
                                return Status.UNCERTAIN;
                            }
                        }
                    }
                    return Status.INFEASIBLE;
                }
            } else {
                // variable is non-basic
                int col = dict.varpos[var];
                if (dict.tab[0][col].signum() > 0) {
                    // variable is dual infeasible
                    for (int piv = 1; piv < dict.varpos.length; piv++) {
                        if (dict.varpos[piv] < 0 && !fix[piv]) {
                            // variable is basic
                            int row = -dict.varpos[piv];
                            if (dict.tab[row][col].signum() < 0) {
                                // variable alleviates the infeasibility
                                dict.pivot(var, piv);
                                return Status.UNCERTAIN;
                            }
                        }
                    }
                    return Status.UNBOUNDED;
                }
            }
        }
        return Status.OPTIMAL;
    }

    /**
     * Pivots until each variable has the basic or non-basic role that the sign of the target
     * varpos gives it; only signs are compared, so row and column order may still differ. Returns
     * false only when the two arrays differ in length. Each pass swaps every mismatched variable
     * with the first partner on the other side that has a nonzero entry and that the target wants
     * in the opposite role. Passes repeat until one finds nothing to change, and the dictionary is
     * printed along the way.
     */
    static public boolean pivotToBasis(IntDict dict, int[] varpos) {
        // recall that
        // varpos[var] > 0 non basic
        // varpos[var] < 0 basic
        if (dict.varpos.length != varpos.length)
            return false;
        boolean done = false;
        while (!done) {
            done = true;
            System.out.println(dict);
            System.out.println(Arrays.toString(varpos));
            System.out.println(Arrays.toString(dict.varpos));
            for (int var = 1; var < varpos.length; var++) {
                if (varpos[var] > 0) {
                    // must be non-basic in dict
                    if (dict.varpos[var] < 0) {
                        done = false;
                        int row = -dict.varpos[var];
                        for (int col = 1; col < dict.COLS; col++)
                            if (varpos[dict.colvar[col]] < 0 && dict.tab[row][col].signum() != 0) {
                                dict.pivot(dict.colvar[col], dict.rowvar[row]);
                                System.out.println(dict);
                                break;
                            }
                    }
                } else {
                    // must be basic in dict
                    if (dict.varpos[var] > 0) {
                        done = false;
                        int col = dict.varpos[var];
                        for (int row = 1; row < dict.ROWS; row++)
                            if (varpos[dict.rowvar[row]] > 0 && dict.tab[row][col].signum() != 0) {
                                dict.pivot(dict.colvar[col], dict.rowvar[row]);
                                System.out.println(dict);
                                break;
                            }
                    }
                }
            }
        }
        return true;
    }

    // fix[var] is true if the variable can be ignored
    static public boolean pivotToSolution(IntDict dict, Q[] _sol, boolean[] fix) {
        presolve(dict, fix);
        Q sol[] = _sol.clone();
        for (int row = 1; row < dict.ROWS; row++) {
            // True values are the entries divided by lastcoef, so each basic value is the row
            // constant plus the row coefficients times the current non-basic values, all in exact
            // rationals.
            sol[dict.rowvar[row]] = new Q(dict.tab[row][0], dict.lastcoef);
            for (int col = 1; col < dict.COLS; col++)
                sol[dict.rowvar[row]] = sol[dict.rowvar[row]]
                        .add(new Q(dict.tab[row][col], dict.lastcoef).mul(sol[dict.colvar[col]]));
        }
        // check that the proposed solution is non-negative
        for (int i = 1; i < sol.length; i++)
            if (!fix[i] && sol[i].compareTo(Q.ZERO) < 0) {
                System.out.println("proposed solution is infeasible");
                return false;
            }
        for (int col = 1; col < dict.COLS; col++) {
            if (fix[dict.colvar[col]])
                continue;
            // A positive objective coefficient means raising this non-basic variable improves the
            // objective, so it is raised as far as the rows allow.
            if (dict.tab[0][col].signum() > 0) { // otherwise would already be
                                                 // optimal
                // pivot to increase variable as much as possible
                Q inc = null;
                int exit = -1;
                for (int row = 1; row < dict.ROWS; row++) {
                    if (fix[dict.rowvar[row]])
                        continue;
                    if (dict.tab[row][col].signum() < 0) {
                        // Only rows with a negative coefficient shrink as the variable grows, and
                        // each limits the rise to its current value over the coefficient's
                        // magnitude; with lastcoef 2, a basic value 3 and an entry -4 give 3 / 2 =
                        // 1.5. The strict < keeps the first of equal rows.
                        Q ratio = sol[dict.rowvar[row]].div(new Q(dict.tab[row][col].negate(), dict.lastcoef));
                        if (inc == null || ratio.compareTo(inc) < 0) {
                            inc = ratio;
                            exit = row;
                        }
                    }
                }
                // No unflagged row limits the increase, so the objective grows without bound from
                // this point.
                if (inc == null) {
                    System.out.println("LP is unbounded");
                    return false;
                }
                // After the move by inc, the exit row's basic value is exactly zero, and the pivot
                // swaps that variable out so the dictionary's basis matches the moved point.
                sol[dict.colvar[col]] = sol[dict.colvar[col]].add(inc);
                for (int row = 1; row < dict.ROWS; row++)
                    sol[dict.rowvar[row]] = sol[dict.rowvar[row]].add(inc.mul(new Q(dict.tab[row][col], dict.lastcoef)));
                dict.pivot(dict.colvar[col], dict.rowvar[exit]);
            } else {
                // force the variable to 0 and pivot to restore feasibility.
                Q dec = sol[dict.colvar[col]];
                int exit = -1;
                for (int row = 1; row < dict.ROWS; row++) {
                    if (fix[dict.rowvar[row]])
                        continue;
                    if (dict.tab[row][col].signum() > 0) {
                        Q ratio = sol[dict.rowvar[row]].div(new Q(dict.tab[row][col], dict.lastcoef));
                        if (ratio.compareTo(dec) < 0) {
                            dec = ratio;
                            exit = row;
                        }
                    }
                }
                sol[dict.colvar[col]] = sol[dict.colvar[col]].sub(dec);
                for (int row = 1; row < dict.ROWS; row++)
                    sol[dict.rowvar[row]] = sol[dict.rowvar[row]].sub(dec.mul(new Q(dict.tab[row][col], dict.lastcoef)));
                // exit stays -1 when the variable reaches zero first; it then stays non-basic at
                // zero and needs no pivot.
                if (exit != -1)
                    dict.pivot(dict.colvar[col], dict.rowvar[exit]);
            }
        }
        return true;
    }

    /**
     * Phase one for a dictionary that may have negative constants. An auxiliary column with entry
     * lastcoef in every row is added and the objective is replaced by minus that column. One pivot
     * makes all constants non-negative, simplex then drives the auxiliary variable down, and the
     * saved objective is restored on the new basis. Returns at once when no constant is negative.
     */
    static public void simplexAux(MutableIntDict dict, boolean verbose) {
        BigInteger min = BigInteger.ZERO;
        int exit = -1;
        // Picks the row with the most negative constant; pivoting the auxiliary variable in
        // against it raises every constant by that amount, so constants -3 and 2 become 3 and 5.
        for (int row = 1; row < dict.ROWS; row++)
            if (dict.tab[row][0].compareTo(min) < 0) {
                min = dict.tab[row][0];
                exit = dict.rowvar[row];
            }
        if (exit == -1) {
            if (verbose)
                System.out.println("LP is primal feasible already");
            return;
        }
        // The objective is saved by variable index rather than by column, because the pivots below
        // reorder columns; it is passed to setObj in that form.
        BigInteger oldobj[] = new BigInteger[dict.varpos.length];
        Arrays.fill(oldobj, BigInteger.ZERO);
        for (int col = 0; col < dict.COLS; col++)
            oldobj[dict.colvar[col]] = dict.tab[0][col];
        // lastcoef changes with every pivot, so the value at save time is kept for the final
        // rescaling.
        BigInteger oldcoef = dict.lastcoef;
        dict.ensureCols(dict.COLS + 1);
        Arrays.fill(dict.tab[0], BigInteger.ZERO);
        dict.tab[0][dict.COLS - 1] = dict.lastcoef.negate();
        for (int row = 1; row < dict.ROWS; row++) {
            dict.tab[row][dict.COLS - 1] = dict.lastcoef;
        }
        if (verbose)
            System.out.println(dict);
        // The auxiliary variable is taken to be the last index of varpos after ensureCols.
        int aux = dict.varpos.length - 1;
        dict.pivot(aux, exit);
        if (verbose)
            System.out.println(dict);
        simplexPhase(dict, verbose);
        // If the auxiliary variable is still basic, it can leave only through a row whose constant
        // is zero, swapping with any column that has a nonzero entry there; if it stays basic, a
        // RuntimeException is thrown.
        if (dict.varpos[aux] < 0) {
            int row = -dict.varpos[aux];
            for (int col = 1; col < dict.COLS; col++) {
                if (dict.tab[row][0].signum() == 0 && dict.tab[row][col].signum() != 0) {
                    dict.pivot(dict.colvar[col], aux);
                    break;
                }
            }
            if (dict.varpos[aux] < 0)
                throw new RuntimeException("Can this even occur?");
        }
        // Clears the auxiliary column in every constraint row, so the variable, now non-basic at
        // zero, no longer feeds any basic variable.
        for (int row = 1; row < dict.ROWS; row++)
            dict.tab[row][dict.varpos[aux]] = BigInteger.ZERO;
        // Restores the saved objective, then divides row 0 by oldcoef using BigInteger integer
        // division.
        dict.setObj(oldobj);
        for (int col = 0; col < dict.COLS; col++)
            dict.tab[0][col] = dict.tab[0][col].divide(oldcoef);
    }

    /**
     * Repeats simplexStep until it stops pivoting, printing the dictionary after each step when
     * verbose is set.
     */
    static public Status simplexPhase(IntDict dict, boolean verbose) {
        Status s;
        do {
            s = simplexStep(dict, verbose);
            if (verbose)
                System.out.println(dict);
        } while (s == Status.UNCERTAIN);
        return s;
    }

    /**
     * One primal simplex step under Bland's least-index rule, which is known to prevent cycling.
     * The entering variable is the lowest-index non-basic one with a positive objective
     * coefficient. The leaving variable is the basic one with the smallest ratio, with ties going
     * to the lowest index because of the strict comparison. The constants are assumed
     * non-negative.
     */
    static public Status simplexStep(IntDict dict, boolean verbose) {
        for (int enter = 1; enter < dict.varpos.length; enter++)
            if (dict.varpos[enter] > 0) { // non-basic
                int col = dict.varpos[enter];
                if (dict.tab[0][col].signum() > 0) {
                    if (verbose)
                        System.out.println("x" + enter + " can enter");
                    // variable enter can be increased
                    Q min = null;
                    int exit = -1;
                    for (int var = 1; var < dict.varpos.length; var++)
                        if (dict.varpos[var] < 0) { // basic
                            int row = -dict.varpos[var];
                            if (dict.tab[row][col].signum() < 0) {
                                // Bound on the increase: constant over coefficient magnitude,
                                // where lastcoef cancels because both are scaled by it; constants
                                // 6 and 4 with entries -2 and -1 give 3 and 4, so the first row
                                // leaves.
                                Q ratio = new Q(dict.tab[row][0], dict.tab[row][col].negate());
                                if (min == null || ratio.compareTo(min) < 0) {
                                    min = ratio;
                                    exit = var;
                                }
                            }
                        }
                    if (exit != -1) {
                        if (verbose)
                            System.out.println("x" + exit + " is the most restrictive");
                        // pivot
                        dict.pivot(enter, exit);
                        return Status.UNCERTAIN;
                    } else {
                        // No basic variable decreases as enter grows, so the objective is
                        // unbounded.
                        return Status.UNBOUNDED;
                    }
                }
            }
        return Status.OPTIMAL;
    }

    /**
     * Repeats the flagged simplexStep until it returns a final status.
     */
    static public Status simplexPhase(IntDict dict, boolean[] fix) {
        Status s;
        do {
            s = simplexStep(dict, fix);
        } while (s == Status.UNCERTAIN);
        return s;
    }

    /**
     * Same step, but flagged variables neither enter nor leave and their rows are left out of the
     * ratio test, so their constants may go negative.
     */
    static public Status simplexStep(IntDict dict, boolean[] fix) {
        for (int enter = 1; enter < dict.varpos.length; enter++) {
            if (fix[enter])
                continue;
            if (dict.varpos[enter] > 0) { // non-basic
                int col = dict.varpos[enter];
                if (dict.tab[0][col].signum() > 0) {
                    // variable enter can be increased
                    Q min = null;
                    int exit = -1;
                    for (int var = 1; var < dict.varpos.length; var++) {
                        if (fix[var])
                            continue;
                        if (dict.varpos[var] < 0) { // basic
                            int row = -dict.varpos[var];
                            if (dict.tab[row][col].signum() < 0) {
                                Q ratio = new Q(dict.tab[row][0], dict.tab[row][col].negate());
                                if (min == null || ratio.compareTo(min) < 0) {
                                    min = ratio;
                                    exit = var;
                                }
                            }
                        }
                    }
                    if (exit != -1) {
                        // pivot
                        dict.pivot(enter, exit);
                        return Status.UNCERTAIN;
                    } else {
                        return Status.UNBOUNDED;
                    }
                }
            }
        }
        return Status.OPTIMAL;
    }

    /**
     * Asks the external lp_solve program for a solution, uses it to guess a basis, and finishes
     * with exact pivoting. The dictionary is written to a file in the working directory in
     * lp_solve's LP format, with row 0 as the maximised objective and every other row as an
     * equality defining its basic variable; lp_solve treats variables as non-negative by default.
     * The values lp_solve prints then decide which non-basic variables are pivoted in.
     */
    static public Status lp_solve_simplex(IntDict dict) {
        PrintWriter out = null;
        try {
            out = new PrintWriter(".pivotingrulejava.lp");
            for (int row = 0; row < dict.ROWS; row++) {
                if (row == 0)
                    out.print("max: ");
                else
                    out.print("x" + dict.rowvar[row] + " = ");
                boolean first = true;
                for (int col = 0; col < dict.COLS; col++) {
                    if (dict.tab[row][col].signum() != 0) {
                        if (first) {
                            out.print(dict.tab[row][col]);
                            // Column 0 holds the constant, so no variable name follows it.
                            if (col > 0)
                                out.print(" x" + dict.colvar[col]);
                            first = false;
                        } else if (dict.tab[row][col].signum() == 1)
                            out.print(" + " + dict.tab[row][col] + " x" + dict.colvar[col]);
                        else
                            out.print(" - " + dict.tab[row][col].negate() + " x" + dict.colvar[col]);
                    }
                }
                out.println(";");
            }
            // Closing flushes the file before lp_solve reads it; the close in the finally block
            // then has no further effect.
            out.close();

            Runtime r = Runtime.getRuntime();
            Process p = r.exec("lp_solve .pivotingrulejava.lp");
            BufferedReader b = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line = "";
            // One slot per variable index, sized rows plus columns minus one; the loop below reads
            // from index 1 onward.
            double sol[] = new double[dict.ROWS + dict.COLS - 1];
            while ((line = b.readLine()) != null) {
                // Only output lines starting with x are parsed: the digits after x give the
                // variable index and the next word gives its value.
                if (line.startsWith("x")) { // optimal value
                    String[] words = line.split(" +");
                    int idx = Integer.parseInt(words[0].substring(1));
                    sol[idx] = Double.parseDouble(words[1]);
                }
            }
            p.waitFor();
            // Each variable that is positive in lp_solve's answer but non-basic here enters,
            // replacing the first basic variable whose value there is zero and whose entry in its
            // column is nonzero; if no such row exists, the guess is dropped and criss-cross
            // solves from the current dictionary.
            for (int var = 1; var < sol.length; var++) {
                if (sol[var] > 0.0 && dict.varpos[var] > 0) {
                    int col = dict.varpos[var];
                    int row;
                    for (row = 1; row < dict.ROWS; row++)
                        if (sol[dict.rowvar[row]] == 0 && dict.tab[row][col].signum() != 0) {
                            dict.pivot(var, dict.rowvar[row]);
                            break;
                        }
                    if (row >= dict.ROWS)
                        return crissCross(dict, false);
                }
            }
            // The guessed basis may still have negative constants in exact arithmetic; criss-cross
            // handles that case, otherwise simplex finishes.
            for (int row = 1; row < dict.ROWS; row++)
                if (dict.tab[row][0].signum() == -1)
                    return crissCross(dict, false);
            return simplexPhase(dict, false);
        } catch (java.lang.InterruptedException e) {
            throw new RuntimeException(e);
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        } finally {
            if (out != null)
                out.close();
        }
    }

    /**
     * Like lp_solve_simplex, but after presolve. Rows and columns of flagged variables are left
     * out of the file, coefficients are written as doubles of entry over lastcoef, and the
     * pivoting pass repeats instead of falling back to criss-cross when a variable finds no row.
     */
    static public Status lp_solve_simplex(IntDict dict, boolean[] fix) {
        presolve(dict, fix);
        PrintWriter out = null;
        try {
            out = new PrintWriter(".pivotingrulejava.lp");
            for (int row = 0; row < dict.ROWS; row++) {
                if (fix[dict.rowvar[row]])
                    continue;
                if (row == 0)
                    out.print("max: ");
                else
                    out.print("x" + dict.rowvar[row] + " = ");
                boolean first = true;
                for (int col = 0; col < dict.COLS; col++) {
                    if (fix[dict.colvar[col]]) {
                        continue;
                    }
                    if (dict.tab[row][col].signum() != 0) {
                        if (first) {
                            // Locale.ROOT keeps the decimal separator a dot whatever the default
                            // locale, as the LP file format expects.
                            out.printf(Locale.ROOT, "%f", new Q(dict.tab[row][col], dict.lastcoef).doubleValue());
                            if (col > 0)
                                out.print(" x" + dict.colvar[col]);
                            first = false;
                        } else if (dict.tab[row][col].signum() == 1)
                            out.printf(Locale.ROOT, " + %f  x%d", new Q(dict.tab[row][col], dict.lastcoef).doubleValue(),
                                    dict.colvar[col]);
                        else
                            out.printf(Locale.ROOT, " - %f  x%d", -new Q(dict.tab[row][col], dict.lastcoef).doubleValue(),
                                    dict.colvar[col]);
                    }
                }
                out.println(";");
            }
            out.close();

            Runtime r = Runtime.getRuntime();
            Process p = r.exec("lp_solve .pivotingrulejava.lp");
            BufferedReader b = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line = "";
            double sol[] = new double[dict.ROWS + dict.COLS - 1];
            while ((line = b.readLine()) != null) {
                if (line.startsWith("x")) { // optimal value
                    String[] words = line.split(" +");
                    int idx = Integer.parseInt(words[0].substring(1));
                    sol[idx] = Double.parseDouble(words[1]);
                }
            }
            p.waitFor();
            // repeats the pass as long as it performs a pivot
            for (boolean done = true; done; done = !done)
                for (int var = 1; var < sol.length; var++) {
                    if (!fix[var] && sol[var] > 0.0 && dict.varpos[var] > 0) {
                        int col = dict.varpos[var];
                        for (int row = 1; row < dict.ROWS; row++)
                            if (!fix[dict.rowvar[row]] && sol[dict.rowvar[row]] == 0
                                    && dict.tab[row][col].signum() != 0) {
                                dict.pivot(var, dict.rowvar[row]);
                                done = false;
                                break;
                            }
                    }
                }
            // Rows of flagged variables are included in this sign check.
            for (int row = 1; row < dict.ROWS; row++)
                if (dict.tab[row][0].signum() == -1)
                    return crissCross(dict, fix);
            return simplexPhase(dict, fix);
        } catch (java.lang.InterruptedException e) {
            throw new RuntimeException(e);
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        } finally {
            if (out != null)
                out.close();
        }
    }

}
