/*
 * Decides whether each term can be given a value from its domain so that every subproblem has a
 * goal whose pairs end up congruent. createInstanceFromJson builds an Instance, and solve checks
 * candidate assignments lazily, calling timeoutChecker before each one. The search stops at the
 * first candidate that all subproblems accept, or after maxSolverRuns candidates: UNKNOWN if any
 * remain, UNSAT if none do. The shared field S is cleared by each solve and holds the accepted
 * assignment on SAT.
 */
package ccu

import java.io.File

object Result extends Enumeration {
  val SAT, UNSAT, UNKNOWN = Value
}

// f(args) = res
case class FunApp(name: String, args: List[Int], res: Int)
// Each goal is a list of term pairs that must all be equal
case class SubProblem(functions: List[FunApp], goals: List[List[(Int, Int)]])
// domains(t) lists the terms that t may be assigned
case class Problem(domains: List[List[Int]], subProblems: List[SubProblem])

class BenchSolver(timeoutChecker: () => Unit, maxSolverRuns: Int) {

  // The substitution found by the last solve
  var S = Map[Int, Int]()

  class Instance(val problem: Problem) {

    // All assignments, one term from each domain, generated lazily
    def assignments(domains: List[List[Int]]): Iterator[List[Int]] = domains match {
      case Nil => Iterator(Nil)
      // Earlier domains vary slowest: [[0], [0, 3]] yields [0, 0] and then [0, 3].
      case d :: rest => for (t <- d.iterator; a <- assignments(rest)) yield t :: a
    }

    def solves(assignment: List[Int], sp: SubProblem): Boolean = {
      // cls(t) is the representative of t's class
      val cls = Array.range(0, assignment.length)
      def union(s: Int, t: Int) = {
        val (cs, ct) = (cls(s), cls(t))
        // Relabels every member of t's class with s's representative, so all members share one
        // label; returns whether two different classes were joined.
        for (i <- cls.indices if cls(i) == ct) cls(i) = cs
        cs != ct
      }
      // Term i starts in the class of the term it is assigned, so every term must index cls, that
      // is, be below the number of domains.
      for ((t, i) <- assignment.zipWithIndex) union(i, t)
      var changed = true
      while (changed) {
        changed = false
        for (f <- sp.functions; g <- sp.functions
             if f.name == g.name && f.args.map(cls(_)) == g.args.map(cls(_)))
          // Congruence closure: same name and argument-wise equal classes force the results
          // together, repeated until a pass merges nothing.
          changed |= union(f.res, g.res)
      }
      sp.goals.exists(_.forall { case (s, t) => cls(s) == cls(t) })
    }

    def solve = Timer.measure("solve") {
      S = Map()
      val it = assignments(problem.domains)
      var runs = 0
      var found: Option[List[Int]] = None
      while (found.isEmpty && it.hasNext && runs < maxSolverRuns) {
        runs += 1
        timeoutChecker()
        val a = it.next
        if (Timer.measure("check")(problem.subProblems.forall(solves(a, _))))
          found = Some(a)
      }
      found match {
        case Some(a) =>
          // Only terms sent to another term are kept: [0, 1, 2, 0] gives Map(3 -> 0).
          S = (for ((t, i) <- a.zipWithIndex if t != i) yield (i, t)).toMap
          Result.SAT
        case None => if (it.hasNext) Result.UNKNOWN else Result.UNSAT
      }
    }
  }

  def createInstanceFromJson(filename: String) = {
    val json = ujson.read(new File(filename))
    def ints(v: ujson.Value) = v.arr.map(_.num.toInt).toList
    new Instance(Problem(
      json("domains").arr.map(ints).toList,
      json("subproblems").arr.map(sp => SubProblem(
        sp("functions").arr.map(f => FunApp(f(0).str, ints(f(1)), f(2).num.toInt)).toList,
        sp("goals").arr.map(_.arr.map(p => (p(0).num.toInt, p(1).num.toInt)).toList).toList
      )).toList))
  }
}
