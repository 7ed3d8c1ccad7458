/*
 * Stand-in for libopenh264, which YXAutoService loads before libVideoEdit and which can't be had
 * here. The app calls nothing in it directly and the libVideoEdit stand-in (VideoEdit.c) encodes
 * nothing, so it is an empty library under the name the app loads.
 */
typedef int yx_empty_unit;
