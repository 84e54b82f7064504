package io.oblatec.internal.scope

import kotlinx.coroutines.Job
import java.util.Collections

internal interface JobTracker {
  fun add(job: Job)
  fun cancelAll()

  class JobTrackerImpl : JobTracker {
    private val jobs: MutableSet<Job> = Collections.synchronizedSet(mutableSetOf<Job>())

    @Synchronized override fun add(job: Job) {
      jobs.add(job)
    }

    // Synchronized ensures atomic access to the jobs collection during iteration and clearing.
    @Synchronized
    override fun cancelAll() {
      // Cancels a snapshot of the set. Finished jobs are never removed earlier; this clear is the
      // only removal.
      jobs.toList().forEach { it.cancel() }
      jobs.clear()
    }
  }
}
