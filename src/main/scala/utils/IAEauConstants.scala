package utils

object IAEauConstants {

  /**
   * Ends with a slash, so appended path segments need no leading slash.
   */
  val IAEAU_CHAIN_URL = "https://staging.scheduler.example/api/scheduler/app/chain/"
}
