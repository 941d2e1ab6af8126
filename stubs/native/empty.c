/*
 * Stand-in for libsvnapi, libanyofficesdk, libsvnrms, libjsonc and libetpan_AnyOffice: the app
 * only loads them by name; their work is done by the engine stand-in behind libanymail.
 */
