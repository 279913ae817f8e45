BeginPackage["Demo`"]
DemoFunction::usage = "DemoFunction[x] returns x."
Begin["`Private`"]
DemoFunction[x_] := x
End[]
EndPackage[]
