/*
 * Stand-in for the MCD kernel native library, which is the vendor's and not to be had here.
 * The build compiles it into target/stubs/libmcdkernel.so, so that LibLoader's real loading code
 * has a real library to load. It holds no kernel code and nothing in it is called.
 */
