# Placeholder for the engine script lib/os.py; the stand-in engine does not run it.
