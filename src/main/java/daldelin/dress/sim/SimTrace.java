/*
 * Names ClothSolver.Stage in this package, adding no members.
 */
package daldelin.dress.sim;

public interface SimTrace extends ClothSolver.Stage { }
