package utils

object IAEauConstants {

  /**
   * Ends with a slash, so appended path segments need no leading slash. The system property IAEAU_CHAIN_URL overrides it.
   */
  val IAEAU_CHAIN_URL = sys.props.getOrElse("IAEAU_CHAIN_URL", "https://staging.scheduler.example/api/scheduler/app/chain/")
}
