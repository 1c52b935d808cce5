<cfinvoke component="x">
