/*
 * Reads a benchmark log made of problem blocks, records each block's header numbers and its TABLE
 * and LAZY results, and writes one tab-separated row per non-trivial problem to a .out file beside
 * the log. Lines that follow timeout markers go to a .timeout file. The main entry chooses between
 * this parsing and a "print" command that loads a JSON instance through BenchSolver, solves it,
 * and prints the problem, the result, solver.S and Timer.
 */
package ccu

import scala.collection.mutable
import scala.io.Source

import java.io._

object BenchParser {

  def parseFile(filename: String) {
    println("Parsing: " + filename) 
    val file = new File(filename)
    val source = Source.fromFile(file)
    val lines = try source.getLines.toList finally source.close()
    // Lines written to the .out file
    var output = new mutable.ListBuffer[String]()
    var timeouts = new mutable.ListBuffer[String]()
    var curProblem = BigInt(-1)
    var totalProblems = BigInt(0)
    val tableTotalTime = BigInt(0)
    val lazyTotalTime = BigInt(0)
    var tableResult = ""
    var tableTables = BigInt(0)
    var tableColumns = BigInt(0)
    var tableTime = BigInt(0)
    var lazyResult = ""
    var lazyClauses = BigInt(0)
    var lazyTime = BigInt(0)
    var tableBest = BigInt(0)
    var lazyBest = BigInt(0)
    var totalClauses = BigInt(0)
    var size = BigInt(0)
    var terms = BigInt(0)
    var maxfun = BigInt(0)
    var maxgoal = BigInt(0)
    var trivial = 0
    // A problem counts as trivial when its MAXFUN value is 0; trivial problems are only counted
    // and never written as rows.
    def isTrivial = (maxfun == 0)

    // The line following a timeout marker is collected as a timeout
    var timeoutMode = false
    for (line <- lines) {
      // This check runs before the marker checks, so the line right after a timeout marker is
      // stored whole even if it is itself a marker.
      if (timeoutMode) {
        timeouts += line
        timeoutMode = false
      } else if (line == "---TIMEOUTPROBLEM---") {
        timeoutMode = true
      } else if (line == "---NEW PROBLEM---") {
      } else if (line.contains("ID:")) {
        // Takes the text after the first colon as an integer, so "ID:12" gives 12; text after a
        // second colon is dropped, and a non-numeric value throws a NumberFormatException.
        curProblem = BigInt(line.split(":")(1).toInt)
      } else if (line.contains("SIZE:")) {
        size = BigInt(line.split(":")(1).toInt)
      } else if (line.contains("TERMS:")) {
        terms = BigInt(line.split(":")(1).toInt)
      } else if (line.contains("MAXFUN:")) {
        maxfun = BigInt(line.split(":")(1).toInt)
      } else if (line.contains("MAXGOAL:")) {
        maxgoal = BigInt(line.split(":")(1).toInt)
      } else if (line.contains("TABLE>")) {
        // The text after ">" is comma-separated key:value pairs, e.g. "TABLE>TABLES:3,TIME:250"
        // sets tableTables to 3 and tableTime to 250; any key the match doesn't list throws a
        // MatchError.
        val data = line.split(">")(1).split(",")
        for (d <- data) {
          val splitted = d.split(":")
          val key = splitted(0)
          val value = splitted(1)
          key match {
            case "RESULT" => tableResult = value
            case "TABLES" => tableTables = BigInt(value.toInt)
            case "COLUMNS" => tableColumns = BigInt(value.toInt)
            case "TIME" => tableTime = BigInt(value.toInt)
          }
        }
      } else if (line.contains("LAZY>")) {
        val data = line.split(">")(1).split(",")
        for (d <- data) {
          val splitted = d.split(":")
          val key = splitted(0)
          val value = splitted(1)
          key match {
            case "RESULT" => lazyResult = value
            case "BLOCKINGCLAUSES" => lazyClauses = BigInt(value.toInt)
            case "TIME" => lazyTime = BigInt(value.toInt)
          }
        }
      } else if (line == "---END PROBLEM---") {
        if (isTrivial)
          trivial = trivial + 1
        else {
          // Row columns in order: size, maxfun, maxgoal, table time, lazy time, table columns,
          // lazy clauses.
          output += (size + "\t" + maxfun + "\t" + maxgoal + "\t" + tableTime + "\t" + lazyTime + "\t" + tableColumns + "\t" + lazyClauses)
          totalProblems += 1
          // Equal times add to neither tally.
          if (lazyTime < tableTime)
            lazyBest += 1
          if (tableTime < lazyTime)
            tableBest += 1
          totalClauses += lazyClauses
        }
      }
    }

    // Keeps only the file name's text before its first dot, so "logs/bench.v2.log" is written to
    // "logs/bench.out".
    val newFilename = new File(file.getParent, file.getName.split('.')(0) + ".out").getPath
    println("Writing to: " + newFilename)
    def printToFile(f: java.io.File)(op: java.io.PrintWriter => Unit) {
      val p = new java.io.PrintWriter(f)
      // The writer is closed even when op throws.
      try { op(p) } finally { p.close() }
    }
    printToFile(new File(newFilename))(p => {
      output.foreach(p.println)
    })

    // Uses the same base name as the .out file and writes one line per collected timeout entry.
    val newFilename2 = new File(file.getParent, file.getName.split('.')(0) + ".timeout").getPath
    println("Writing to: " + newFilename2)
    printToFile(new File(newFilename2))(p => {
      timeouts.foreach(p.println)
    })
  }

  def printFile(fname: String) {
    val solver = new BenchSolver(() => (), 1000)
    val inst = solver.createInstanceFromJson(fname)
println(inst.problem)
    val res = inst.solve
    println("Result: " + res)
println(solver.S)
println(Timer)
  }

  def main(args: Array[String]): Unit = {
    // "parse" and "print" also read args(1), so without it they print the usage too.
    if (args.length < 1) {
      println("Bah")
      return
    }
    val cmd  = args(0)
    cmd match {
      // This guard must come before the plain cases, because they read args(1) without checking.
      case "parse" | "print" if args.length < 2 => println("Bah")
      case "parse" => parseFile(args(1))
      case "print" => printFile(args(1))
      case _       => println("Unrecognized command: " + cmd)
    }
  }

}
