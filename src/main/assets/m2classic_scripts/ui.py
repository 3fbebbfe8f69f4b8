# Placeholder for the engine script ui.py; the stand-in engine does not run it.
