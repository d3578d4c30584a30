package ccu

import scala.collection.mutable

// Milliseconds spent in each measured section, summed by name
object Timer {
  val times = new mutable.LinkedHashMap[String, Double]

  def measure[T](name: String)(op: => T): T = {
    val start = System.nanoTime
    try { op } finally {
      times(name) = times.getOrElse(name, 0.0) + (System.nanoTime - start) / 1e6
    }
  }

  override def toString =
    (for ((name, ms) <- times) yield name + ": " + ms + " ms").mkString("\n")
}
