(* A small sample paclet for the README's examples *)
Paclet[
	Name -> "Demo",
	Version -> "1.0.2",
	Creator -> "Example Author",
	Description -> "A small sample paclet",
	Extensions -> {
		{"Kernel", Context -> "Demo`"},
		{"Documentation", Language -> "English", Resources -> {"Guides/Demo", "ReferencePages/Symbols/DemoFunction"}},
		{"Resource", Root -> "Resources", Resources -> {"data.txt"}}
	}
]
