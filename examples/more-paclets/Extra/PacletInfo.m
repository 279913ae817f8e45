Paclet[
	Name -> "Extra",
	Version -> "0.5",
	Extensions -> {{"Kernel", Context -> "Extra`"}}
]
