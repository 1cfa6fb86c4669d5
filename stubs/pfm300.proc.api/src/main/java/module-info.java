// Stand-in for the processing host's API module: holds only what the modules call, which is nothing.
module pfm300.proc.api {
}
