package scanner

class NoCameraException : Exception("No camera is running")
