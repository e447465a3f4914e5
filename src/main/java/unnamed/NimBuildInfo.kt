package unnamed

object NimBuildInfo {
   /** App version name for display */
   val VERSION_NAME: String = "7.0.895"

   /** True when this build is a debug build */
   var isDebug: Boolean = false
      /**
       * Only code inside this object can reassign isDebug.
       */
      private set
   /** Build date as epoch millis */
   val dateCreated: Long = 1775289087717L

}
