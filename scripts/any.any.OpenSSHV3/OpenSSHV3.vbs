' Lists the running sshd.exe processes for the OpenSSHV3 collector, one a line, and the
' OpenSSH installation folder: the one above the folder that holds sshd.exe.
Set fso = CreateObject("Scripting.FileSystemObject")
Set wmi = GetObject("winmgmts:\\.\root\cimv2")
home = ""
For Each p In wmi.ExecQuery("SELECT * FROM Win32_Process WHERE Name = 'sshd.exe'")
	line = "[ProcesPID]: " & p.ProcessId & " [ProcesParentPID]: " & p.ParentProcessId & " [CommandLine]: "
	On Error Resume Next
	commandLine = p.CommandLine
	If Err.Number <> 0 Then
		line = line & " [Warning]: this system has no CommandLine property"
		Err.Clear
	Else
		line = line & commandLine
	End If
	If home = "" Then home = fso.GetParentFolderName(fso.GetParentFolderName(p.ExecutablePath))
	On Error GoTo 0
	WScript.Echo line
Next
If home <> "" Then WScript.Echo "[HomeDirecotry:] " & home
