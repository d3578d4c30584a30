/*
 * Checks BenchParser's parse and print commands against the example files, and BenchSolver's
 * bounded search on small JSON problems. Problems go through createInstanceFromJson and solve with
 * a timeout checker that does nothing, so only the run bound can cut a search short.
 */
package ccu

import java.io.ByteArrayOutputStream
import java.nio.file.{Files, Paths, StandardCopyOption}

import org.junit.Assert._
import org.junit.Test

import scala.io.Source

class BenchParserTest {

  @Test def parseWritesRowsAndTimeouts() {
    val dir = Files.createTempDirectory("ccu")
    val log = dir.resolve("bench.log")
    // parse writes bench.out and bench.timeout beside the log, so working on a copy keeps those
    // outputs in the temporary directory.
    Files.copy(Paths.get("examples/bench.log"), log, StandardCopyOption.REPLACE_EXISTING)
    BenchParser.main(Array("parse", log.toString))
    // The trivial problem (MAXFUN:0) is left out
    assertEquals(List("10\t2\t1\t12\t7\t4\t2"), Source.fromFile(dir + "/bench.out").getLines.toList)
    assertEquals(List("ID:3"), Source.fromFile(dir + "/bench.timeout").getLines.toList)
  }

  @Test def printSolvesThroughCongruence() {
    val out = new ByteArrayOutputStream
    Console.withOut(out) { BenchParser.main(Array("print", "examples/problem.json")) }
    assertTrue(out.toString.contains("Result: SAT\nMap(3 -> 0)\n"))
  }

  def solve(file: String, maxSolverRuns: Int) =
    new BenchSolver(() => (), maxSolverRuns).createInstanceFromJson(file).solve

  @Test def congruenceNeedsSameNameAndArguments() {
    // With 3 := 0, g(0) = 2 has another name than f(0) = 1, and f(4) = 2 another argument
    val file = Files.createTempFile("ccu", ".json")
    Files.write(file, """{"domains": [[0], [1], [2], [0, 3], [4]], "subproblems": [
      {"functions": [["f", [0], 1], ["g", [3], 2], ["f", [4], 2]], "goals": [[[1, 2]]]}]}""".getBytes)
    // Both choices for term 3 fail and the bound is far above two runs, so the search is exhausted
    // and reports UNSAT, not UNKNOWN.
    assertEquals(Result.UNSAT, solve(file.toString, 1000))
  }

  @Test def boundStopsSearch() {
    // The first assignment, 3 := 1, fails and two are left
    assertEquals(Result.UNKNOWN, solve("examples/problem.json", 1))
  }
}
