// Stand-in for the COMTRADE module: holds only what the modules call, which is nothing.
module comtrade {
}
